/*
 * Stops the process in which a triggering event occurred. The engine hands the event in through
 * setTriggeringEvent, and run sends a stop command for that event's scope node to the process
 * command service, then prints the reply. The event must be set before run is called, because run
 * reads it without a null check.
 */
package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.services.ServiceRequestObj;
import com.torrovo.nxj.bpm.engine.services.ServiceResponseObj;

public class ProcessStopper implements PolicyAction {
	
	private Policy policy;
	private BPMEvent triggeringEvent;
	
	/**
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#setTriggeringEvent(BPMEvent)
	 */
	public void setTriggeringEvent(BPMEvent triggeringEvent) {
		this.triggeringEvent = triggeringEvent;
	}
	
	/**
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#setPolicy(Policy)
	 */
	public void setPolicy(Policy thisPolicy) {
		this.policy = thisPolicy;
	}
	
	/**
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#setNavigator(NavigatorProxy)
	 */
	public void setNavigator(NavigatorProxy navigator) {
		// do nothing
	}
	
	/**
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#run()
	 */
	public void run() {
		// The event's scope node id is taken as the id of the process to stop.
		BPMObjectId processId = triggeringEvent.getScopeNodeId();
		ServiceRequestObj request = new ServiceRequestObj("process_command_stop", "");
		request.setParameter("id", processId);
		ServiceResponseObj response = request.send("ProcessCommandService");
		System.out.println(response);
	}
}
