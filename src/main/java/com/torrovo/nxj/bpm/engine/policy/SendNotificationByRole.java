/*
 * Emails every holder of a given role on a process's access list when a policy fires. run reads
 * the role, message and host through navigator parameters and the subject from the policy's script
 * parameters. It substitutes operands into the role, message and subject, then finds the process
 * named by the event's ProcessLabelPath attribute and mails each ACL entry whose role matches.
 * setNavigator, setTriggeringEvent and setPolicy must all be called before run.
 */
package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.util.Mail;
import com.torrovo.nxj.bpm.util.OperandSubstitutor;

import java.util.Iterator;
import java.util.Map;

/**
 * Send a simple email notification.
 */
public class SendNotificationByRole implements PolicyAction {

	private Policy policy;
	private BPMEvent event;
	private NavigatorProxy navigator;
	
	/**
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#setTriggeringEvent(BPMEvent)
	 */
	public void setTriggeringEvent(BPMEvent triggeringEvent) {
		this.event = triggeringEvent;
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
		// These two checks sit outside the try block, so their exceptions reach the caller
		// unwrapped.
		if (navigator == null) {
			throw new PolicyExecutionException("NavigatorProxy was null");
		}
		if (event == null) {
			throw new PolicyExecutionException("Triggering Event was null");
		}
		try {
			
			// Get Role
			LabelPath operandLabelPath = navigator.getParameterAsLabelPath("Role");
			Operand operand = navigator.getOperand(operandLabelPath);
			if (operand == null) {
				throw new PolicyExecutionException("could not get role operand");
			}
			String role = operand.getIndexValue();
			
			// replace variables in role
			OperandSubstitutor sub = new OperandSubstitutor(navigator, role);
			// One substitutor is reused for role, message and subject through setContents. If a
			// substitution fails, the error is logged and the unreplaced text is kept, so the run
			// goes on.
			if (!sub.replaceOperands()) {
				navigator.logError("Unable to replace role operand: " + role);
			} else {
				role = sub.getReplacedString();
			}
			
			// get message
			operandLabelPath = navigator.getParameterAsLabelPath("Message");
			operand = navigator.getOperand(operandLabelPath);
			if (operand == null) {
				throw new PolicyExecutionException("could not get message operand");
			}
			String message = operand.getIndexValue();
			
			// replace operands in message
			sub.setContents(message);
			if (!sub.replaceOperands()) {
				navigator.logError("Unable to replace message operands: " + message);
			} else {
				message = sub.getReplacedString();
			}
			
			// get subject from script parameter
			String subject = policy.getScriptParameter("Subject");
			
			// replace variables in subject
			sub.setContents(subject);
			if (!sub.replaceOperands()) {
				navigator.logError("Unable to replace subject operand: " + subject);
			} else {
				subject = sub.getReplacedString();
			}
			
			// get host
			operandLabelPath = navigator.getParameterAsLabelPath("Host");
			operand = navigator.getOperand(operandLabelPath);
			if (operand == null) {
				throw new PolicyExecutionException("could not get host operand");
			}
			// The host is used as read, with no operand substitution.
			String host = operand.getIndexValue();
			
			// get process
			
			Map eventAttributes = event.getEventAttributes();
			// instanceof is also false for null, so a missing attribute throws here too.
			Object object = eventAttributes.get("ProcessLabelPath");
			//	just in case
			if (!(object instanceof LabelPath)) {
				throw new PolicyExecutionException("event attribute was not of type LabelPath");
			}
			LabelPath processLabelPath = (LabelPath)object;
			Process process = navigator.getProcess(processLabelPath);
			if (process == null) {
				throw new PolicyExecutionException("could not get process");
			}
			
			Iterator iterator = (process.getACL()).iterator();
			while (iterator.hasNext()) {
				ACE ace = (ACE)iterator.next();
				// Entries without a role are skipped so that equals is never called on null.
				if (ace.getRole() == null) {
					continue;
				}
				// The match is exact and case-sensitive. Each matching entry gets its own mail,
				// and the looked-up address is passed as both of the first two sendmail arguments.
				if (ace.getRole().equals(role)) {
					// get email
					String email = navigator.lookupEmail(ace);
					// Throwing here ends the loop, so entries earlier in the ACL have already been
					// mailed and later ones are not.
					if (email == null) {
						throw new PolicyExecutionException("Could not get email");
					}
					
					// send email
					Mail.sendmail(email, email, subject, message, host);
				}
			}
		} catch (Exception err) {
			// Every exception from the try block, including the PolicyExecutionExceptions thrown
			// above, is rewrapped with the original kept as the cause.
			throw new PolicyExecutionException("Could not send notification", err);
		}
	}
}
