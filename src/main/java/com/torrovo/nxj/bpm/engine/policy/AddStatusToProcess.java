package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

/**
 * AddStatusToProcess
 * 
 * Adds a status label to a process.
 * 
 * Parameters:
 * 
 * <ul>
 * Parameter Name |Status |A label of the status to assign to the process |String
 * Parameter Name |Process |A label of the process to which to assign the  status|String
 * </ul>
 * 
 */
public class AddStatusToProcess implements PolicyAction {

	private Policy policy;
	private BPMEvent triggeringEvent;
	private NavigatorProxy navigator;

	public void setTriggeringEvent(BPMEvent triggeringEvent) {
		this.triggeringEvent = triggeringEvent;
	}

	public void setPolicy(Policy thisPolicy) {
		this.policy = thisPolicy;
	}
	
	public void setNavigator(NavigatorProxy navigator) {
		this.navigator = navigator;
	}

	public void run() {
		
		// The navigator is injected through setNavigator, so run() fails here before reading any
		// parameter if that injection has not happened.
		if (this.navigator == null) {
			throw new PolicyExecutionException("NavigatorProxy was null");
		}
		
		// Both parameter lookups sit outside the try below, so their exceptions reach the caller
		// unwrapped.
		LabelPath processLabelPath = this.navigator.getParameterAsLabelPath("Process");
		LabelPath statusLabelPath = this.navigator.getParameterAsLabelPath("Status");

		try{
			// Any exception from the add, checked or not, is rethrown as PolicyExecutionException
			// with the original kept as the cause.
			this.navigator.addStatusToProcess(processLabelPath, statusLabelPath);
		}
		catch(Exception err){
			throw new PolicyExecutionException("Could not add status to process", err);
		}

    }

}
