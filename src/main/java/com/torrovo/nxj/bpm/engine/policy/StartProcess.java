/*
 * Starts the process addressed by the label path held in the policy's "ProcessToStart" parameter
 * and wraps any failure from the navigator in a policy execution error.
 */
package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

public class StartProcess implements PolicyAction {
    
    private Policy policy;
    private BPMEvent triggeringEvent;
    private NavigatorProxy navigator;

    public void setTriggeringEvent(BPMEvent triggeringEvent){
	this.triggeringEvent = triggeringEvent;
    }

    
    public void setPolicy(Policy thisPolicy) {
	this.policy = thisPolicy;
    }
    
    public void setNavigator (NavigatorProxy navigator) {
	this.navigator = navigator;
    }
        
    public void run() {

	// Checked outside the try, so this error is not wrapped with the start-process message.
	if(navigator == null){
	    throw new PolicyExecutionException ("NavigatorProxy was null");
	}
	try {
	    LabelPath labelPath = navigator.getParameterAsLabelPath("ProcessToStart");
	    navigator.startProcess(labelPath);
        } catch (Exception err) {
	    throw new PolicyExecutionException("Could not start process",err);
	}
	    
        return;
    }
}
