package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * CopyACLtoProcess
 * <P>
 * CopyACLtoProcess copies the entries of the source process's ACL that have the
 * source role into a new ACL of the destination process, giving them the destination role.
 * 
 * Parameters and their meaning:
 * Source Role | Role of the entries to copy
 * Destination Role | Role given to the copied entries
 * Source Process | Process to read the ACL from
 * Destination Process | Process whose ACL is replaced
 */
public class CopyACLtoProcess implements PolicyAction {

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

	/**
	 * The destination gets a fresh ACL, so its existing entries are replaced, not merged. Source
	 * entries with any other role are not carried over.
	 */
	public void run() {

        if (this.navigator == null) {
            throw new PolicyExecutionException("NavigatorProxy was null");
        }

		try{
			// Get the source process
			LabelPath sourceProcessLabel = this.navigator.getParameterAsLabelPath("Source Process");
			Process sourceProcess = navigator.getProcess(sourceProcessLabel);
			
			// Get the destination process
			LabelPath destProcessLabel = this.navigator.getParameterAsLabelPath("Destination Process");
			Process destProcess = navigator.getProcess(destProcessLabel);
			
			// Add a new destACL with a role and return it to the proxy
			ACL destACL = new ACL();

			Iterator i = sourceProcess.getACL().iterator();
			while(i.hasNext()){
				ACE ace = (ACE) i.next();
				// Matching uses exact equals against "Source Role". Type and name are copied
				// unchanged and only the role is swapped.
				if(ace.getRole().equals(policy.getScriptParameter("Source Role"))){
					destACL.add(new ACE(ace.getType(), ace.getName(), policy.getScriptParameter("Destination Role")));
				}
			}
			// This runs even when no entry matched, which leaves the destination with an empty
			// ACL.
			destProcess.setACL(destACL);
			
			// Set the modified objects
			Set objects = new HashSet();
			objects.add(destProcess);
			// Only the destination process is handed back to the navigator; the source is read but
			// never modified.
			navigator.setObjects(objects);
			
			// Return
			return ;	
		}
		catch(Exception err){
			throw new PolicyExecutionException("Could not set ACL of destination process (see underlying error).", 
					err);
		}
    }

}
