/*
 * Removes a status from a process. Both are named by label paths taken from the navigator's
 * "Process" and "Status" parameters. The navigator must have been set before run. Any exception
 * thrown during the removal is wrapped in a PolicyExecutionException.
 */
package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

/**
 * Remove a status from a process
 */
public class RemoveStatusFromProcess implements PolicyAction {

	private Policy policy;
	private BPMEvent triggeringEvent;
	private NavigatorProxy navigator;
	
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
		this.navigator = navigator;
	}
	
	/**
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#run()
	 */
	public void run() {
		// Fails fast before any parameter is read.
		if (navigator == null) {
			throw new PolicyExecutionException("NavigatorProxy was null");
		}
		LabelPath processLabelPath = navigator.getParameterAsLabelPath("Process");
		LabelPath statusLabelPath = navigator.getParameterAsLabelPath("Status");
		// The label paths are resolved outside this try, so exceptions from those lookups
		// propagate without being wrapped.
		try {
			navigator.removeStatusFromProcess(processLabelPath, statusLabelPath);
		} catch (Exception err) {
			throw new PolicyExecutionException("Could not remove status from process", err);
		}
	}
}
