/*
 * Emails one user from another. The recipient username, an optional sender, the message and the
 * host come from operands located through label-path parameters; the subject comes from the
 * "Subject" script parameter. Username, sender, message and subject all pass through one
 * OperandSubstitutor, reused via setContents. If substitution fails, the error is logged and the
 * unsubstituted text is kept. Both usernames become addresses through navigator.lookupEmail with
 * type-3 ACEs. A missing required value throws, and every exception in the body is rewrapped as
 * "Could not send notification".
 */
package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.util.Mail;
import com.torrovo.nxj.bpm.util.OperandSubstitutor;

/**
 * Send a simple email notification.
 */
public class SendNotificationByOperand implements PolicyAction {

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
		// Both the navigator and the event must have been set before run, or it fails before
		// reading any parameter.
		if (navigator == null) {
			throw new PolicyExecutionException("NavigatorProxy was null");
		}
		if (event == null) {
			throw new PolicyExecutionException("Triggering event was null");
		}
		
		try {
			
			// get user
			LabelPath operandLabelPath = navigator.getParameterAsLabelPath("User");
			// The User operand is required; without it the action throws.
			Operand operand = navigator.getOperand(operandLabelPath);
			if (operand == null) {
				throw new PolicyExecutionException("could not get user operand");
			}
			String username = operand.getIndexValue();
			
			// replace operands in user
			OperandSubstitutor sub = new OperandSubstitutor(navigator, username);
			if (!sub.replaceOperands()) {
				navigator.logError("Error substituting username operands: " + username);
			} else {
				username = sub.getReplacedString();
			}
			
			// get from username
			operandLabelPath = navigator.getParameterAsLabelPath("FromUser");
			operand = navigator.getOperand(operandLabelPath);
			String fromUser;
			// FromUser is optional. Without it, fromUser becomes the already-substituted username,
			// so the mail is sent from the recipient's own address.
			if (operand == null) {
				fromUser = username;
			} else {
				fromUser = operand.getIndexValue();
			}
			
			// replace operand for from-user
			sub.setContents(fromUser);
			if (!sub.replaceOperands()) {
				navigator.logError("Error replacing operands for fromUser: " + fromUser);
			} else {
				fromUser = sub.getReplacedString();
			}
			
			// get message
			operandLabelPath = navigator.getParameterAsLabelPath("Message");
			// The Message operand is required.
			operand = navigator.getOperand(operandLabelPath);
			if (operand == null) {
				throw new PolicyExecutionException("could not get message operand");
			}
			String message = operand.getIndexValue();
			
			// replace operands in message
			sub.setContents(message);
			if (!sub.replaceOperands()) {
				navigator.logError("Unable to replace message operand:" + message);
			} else {
				message = sub.getReplacedString();
			}
			
			// get subject from script parameter
			String subject = policy.getScriptParameter("Subject");
			
			// replace variables in subject
			sub.setContents(subject);
			// If substitution fails, the subject is sent as read from the script parameter.
			if (!sub.replaceOperands()) {
				navigator.logError("Error replacing subject operand: " + subject);
			} else {
				subject = sub.getReplacedString();
			}
			
			// get host
			operandLabelPath = navigator.getParameterAsLabelPath("Host");
			// The Host operand is required.
			operand = navigator.getOperand(operandLabelPath);
			if (operand == null) {
				throw new PolicyExecutionException("could not get host operand");
			}
			String host = operand.getIndexValue();
			
			// get email (ACE type 3 is a user)
			String email = navigator.lookupEmail(new ACE(3, username, null));
			// Only null is rejected here; an empty address passes through to Mail.sendmail.
			if (email == null) {
				throw new PolicyExecutionException("could not get email address");
			}
			
			// get from email
			String fromEmail = navigator.lookupEmail(new ACE(3, fromUser, null));
			if (fromEmail == null) {
				throw new PolicyExecutionException("could not get email address");
			}
			
			// send email
			Mail.sendmail(email, fromEmail, subject, message, host);
		} catch (Exception err) {
			// This also catches the PolicyExecutionExceptions thrown above, so callers always see
			// this message, with the specific cause attached.
			throw new PolicyExecutionException("Could not send notification", err);
		}
	}
}
