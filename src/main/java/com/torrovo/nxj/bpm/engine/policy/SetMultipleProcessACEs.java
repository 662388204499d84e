/*
 * Sets a process's access-control list for one role and a delimited list of names: run() reads the
 * "Process" and "Names" parameters through the navigator, takes "Role" and "Delimiter" from the
 * policy's script parameters, and hands them to setACLofProcess. The navigator and policy must be
 * set before run().
 */
package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

public class SetMultipleProcessACEs implements PolicyAction {
    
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

	// Checked before the try, so this message is not wrapped in the generic ACL failure below.
	if(navigator == null){
	    throw new PolicyExecutionException ("NavigatorProxy was null");
	}

	try {   
	    // get current Process : this should be the Process AAP. 
	    LabelPath processLabelPath = navigator.getParameterAsLabelPath("Process");
	    LabelPath nameLabelPath = navigator.getParameterAsLabelPath("Names");

	    //assume names separated by ' ' if nothing specified
	    String delimiter = policy.getScriptParameter("Delimiter");
		// A missing or empty Delimiter falls back to one space.
		if (delimiter == null || delimiter.length()==0)
			delimiter = " ";
	    navigator.setACLofProcess (processLabelPath,
				       policy.getScriptParameter("Role"),
				       nameLabelPath ,
				       delimiter );
        } catch (Exception err) {
	    // Any failure, including a null policy, surfaces as this exception with the cause
	    // attached.
	    throw new PolicyExecutionException("Could not set ACL of process",err);
	}
	    
        return;
    }
}
