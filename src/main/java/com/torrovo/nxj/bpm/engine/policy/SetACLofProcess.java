package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;

/**
 * Add entries to the ACL of a process
 */
public class SetACLofProcess implements PolicyAction {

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
		if (navigator == null) {
			throw new PolicyExecutionException("NavigatorProxy was null");
		}
		try {
			// get process
			LabelPath processLabelPath = navigator.getParameterAsLabelPath("Process");
			Process process = navigator.getProcess(processLabelPath);
			
			// get acl from process
			ACL acl = process.getACL();
			
			LabelPath nameLabelPath = navigator.getParameterAsLabelPath("Name");
			Operand op = navigator.getOperand(nameLabelPath);
			String opValue = op.getIndexValue();
			
			// get type, default is user
			int aceType = 3;
			try {
				// A missing or non-numeric Type falls back to 3 (user). Integer.parseInt throws
				// NumberFormatException for null as well.
				aceType = Integer.parseInt(policy.getScriptParameter("Type"));
			} catch (NumberFormatException e) {
				aceType = 3;
			}
			
			// get the role
			String role = policy.getScriptParameter("Role");
			
			// With a null operand value nothing is added, but the ACL is still saved below.
			if(opValue != null){
				// operand value may hold several names separated by ";"
				String[] values = opValue.split(";");
				for (int idx=0; idx < values.length; idx++) {
					// build the ace (3 user, 4 title, 5 group)
					ACE newACE = new ACE(aceType, values[idx], role, null, null);
					// check if the ace has been added, add if not exist
					if (!acl.hasACE(newACE)) {
						acl.add(newACE);
					}
				}
			}
			// save the acl
			navigator.setACLOnObject(processLabelPath, acl, process.getClass());
		} catch (Exception err) {
			throw new PolicyExecutionException("Could not add status to process", err);
		}
	}
}
