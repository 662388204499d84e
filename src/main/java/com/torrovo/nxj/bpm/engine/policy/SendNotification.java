package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.util.Mail;

/**
 * Send a simple email notification.
 * @todo generate error logs and send them to the scope log if there is a failure
 */
public class SendNotification implements PolicyAction {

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
		String to = policy.getScriptParameter("To");
		String from = policy.getScriptParameter("From");
		String subject = policy.getScriptParameter("Subject");
		String message = policy.getScriptParameter("Message");
		String host = policy.getScriptParameter("Host");
		
		Mail.sendmail(to, from, subject, message, host);
	}
}
