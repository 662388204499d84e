/*
 * Emails a notification to one recipient chosen from the current process: the process invoker when
 * the "notifyOwner" script parameter is "true", otherwise the first ACL entry whose role is
 * "Process Participant". run expects policy and navigator to have been set through the setters
 * first. It reads From, Host, Message and Subject from the policy, turns the recipient into one
 * address or a comma-joined list using the navigator or DirectoryService requests, and hands that
 * list to sendMail, which sends one message per address. Problems are logged through the navigator
 * rather than thrown.
 */
package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.NavigatorException;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.services.ServiceRequestObj;
import com.torrovo.nxj.bpm.engine.services.ServiceResponseObj;
import com.torrovo.nxj.bpm.engine.services.directory.User;
import com.torrovo.nxj.bpm.util.Mail;
import com.torrovo.nxj.security.BPMUser;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class NotifyParticipant implements PolicyAction {
	
	private Policy policy;
	private BPMEvent triggeringEvent;
	private NavigatorProxy navigator;
	/**
	 * Matched exactly, case included, against each ACE role in the process ACL.
	 */
	private final static String ROLE_PROCESS_PARTICIPANT = "Process Participant";
	/**
	 * Label of the operand whose index value holds the invoker's username.
	 */
	private final static String ROLE_PROCESS_INVOKER     = "Process Invoker";
	private static final String ATTRIB_NOTIFY_OWNER = "notifyOwner";
	/**
	 * Joins group or title addresses in the lookup methods and splits them again in sendMail, so
	 * both sides must use the same delimiter.
	 */
	private static final String LIST_DELIMITER      = ",";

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

		// From and Host are required; if either is null or empty, the error is logged and nothing
		// is sent.
		String from = policy.getScriptParameter("From");
		if(from == null || from.length() == 0){
			navigator.logError("[NotifyParticipant.run] 'from' address was null or empty, message not sent");
			return;
		}
		
		String host = policy.getScriptParameter("Host");
		if(host == null || host.length() == 0){
			navigator.logError("[NotifyParticipant.run] mail 'host' was null or empty, message not sent");
			return;
		}
		
		// Message and Subject are not checked and go to Mail.sendmail unchanged, even when null.
		String message = policy.getScriptParameter("Message");
		
		String subject = policy.getScriptParameter("Subject");
		
		//get the current process
		Process currentProcess = navigator.getCurrentProcess(); 
		//find the recipient: either the invoker or a participant from the process ACL
		Object notifyParticipant = null;
		
		//read the ATTRIB_NOTIFY_OWNER attrib, if it set to true 
		//send the mail to the Initiator
		String notifyOwner = policy.getScriptParameter(ATTRIB_NOTIFY_OWNER);
		
		// The value is lowercased before the comparison, so "TRUE" or "True" also select the
		// invoker. Once this branch is taken the ACL is never consulted, even if no invoker is
		// found.
		if(notifyOwner != null && (notifyOwner.toLowerCase()).compareTo( String.valueOf(true))==0 ){
			notifyParticipant = getProcessInvokerValue(currentProcess);
			
		}else if(!(currentProcess.getACL()).isEmpty()){
			
			// Only the first matching ACE in iteration order is used; any later participants are
			// ignored.
			Iterator iter = (currentProcess.getACL()).iterator();
			ACE ace;
			while(iter.hasNext()){
				ace = (ACE)iter.next();
				if(ace.getRole().equals( ROLE_PROCESS_PARTICIPANT) ){
					//only the first participant found is notified
					notifyParticipant = ace;
					break;
				}
			}
		}
		
		// At this point the value is either an ACE from the ACL or the invoker's username String.
		// Null or an empty name means no recipient was found.
		if(notifyParticipant == null || (notifyParticipant instanceof String && ((String)notifyParticipant).length() == 0 )){
			navigator.logError("[NotifyParticipant.run] Can't determine mail recipient, message not sent");
			return;
		}
		
		String email = null;
		
		if(notifyParticipant instanceof ACE){
			//lookup the user's email 
			ACE ace = (ACE)notifyParticipant;
			try {
				// Type 3 is resolved by the navigator to a single address. Types 5 and 4 resolve
				// to comma-joined lists for a group or a title. Any other type leaves email null,
				// which stops the send at the check below.
				if(ace.getType() == 3){
					//lookup single user email
				  email = navigator.lookupEmail( ace );
				
				}else if(ace.getType() == 5){
					//comma separated emails of all users in the group
					email = lookupEmailInGroup(ace.getName());
				}else if(ace.getType() == 4){
					//comma separated emails of all users with the title
					email = lookupEmailWithTitle(ace.getName());
				}
				
			}catch(NavigatorException err){
				
				//log error 
				String errorMsg = "There was an error retrieving an the email for the actor, ("  + ace.getName() + ", "
								+ ace.getRole() + "," + ace.getType() + ").";
				// The lookup failure is only logged; email stays null, so the following check
				// returns without sending.
				navigator.logError(errorMsg, err);
			}
			
		}else if(notifyParticipant instanceof String){
			//lookup users email
			email = lookupEmail( (String)notifyParticipant );
		}
		
		// An empty string comes back from a group or title in which no user has a non-blank
		// address.
		if(email == null || email.length() == 0 ){
			//cannot create the user mail due to missing mail address
			navigator.logError("[NotifyParticipant.run] Can't determine mail recipient, message not sent.");
			return;
		}
		
		sendMail( email, from, subject, message, host );
	}
	
	/**
	 * Splits the list on commas and trims each token, so "a@x, b@y" yields "a@x" and "b@y".
	 * StringTokenizer drops empty tokens, so "a,,b" sends two mails. A failure for one address is
	 * logged and the loop carries on with the rest.
	 */
	private void sendMail(String emailList, String from, String subject, 
						  String message, String host){
		
		//cater for multiple recipients
		StringTokenizer strTok = new StringTokenizer(emailList, LIST_DELIMITER);
		String recipentEmail;
		
		while(strTok.hasMoreTokens()){
			recipentEmail = (strTok.nextToken()).trim();
			try {
				Mail.sendmail(recipentEmail, from, subject, message, host);
			} catch (Exception e) {
				String msg = "[NotifyParticipant.sendMail] There was an error sending email message to "
							 + recipentEmail;
				navigator.logError(msg);
			}
		}
		
	}
	
	
	
	/**
	 * For a child process, the root process is fetched first and searched instead. A failure there
	 * logs and returns null. Operands that cannot be loaded are skipped. Returns the index value
	 * of the first operand labelled "Process Invoker", or null if there is none.
	 */
	private String getProcessInvokerValue(Process currentProcess){
		
		if(currentProcess.getParent() != null ){
			//find the root process 
			try {
				currentProcess = (Process)navigator.get(currentProcess.getRootProcess());
			} catch (BPMProxyException e) {
				String msg = "[NotifyParticipant.getProcessInvokerValue] There was an error getting the root process";
				navigator.logError( msg );
				return null;
			}
		}
		
		//go through all the Operands, find the Process Invoker, once found return 
		//its index value
		if(currentProcess.getOperands() != null ){
			
			Iterator iter = (currentProcess.getOperands()).iterator();
			BPMObjectId roId;
			
			Operand op;
			while(iter.hasNext()){
				roId = (BPMObjectId)iter.next();
				op = null;
				try {
					op = (Operand)navigator.get(roId);
				} catch (BPMProxyException e) {
					continue;
				}
				if(op != null && op.getLabel().equals( ROLE_PROCESS_INVOKER ) ){
					//we found the operand
					return op.getIndexValue();
				}
				
			}//end while
		}
		
		return null;		
	}
	/**
	 * ask the directory service for the user's email
	 */
	 public String lookupEmail(String username){

		// Sends a "directory_lookup_email" request for the username to DirectoryService. Returns
		// the "email" return value, or null when the response reports failure.
		ServiceRequestObj req = new ServiceRequestObj("directory_lookup_email", "policy");
			
		req.setParameter("username", username );
			
		ServiceResponseObj response = req.send( "DirectoryService" );			
 			
	    if( !response.failed() ){
			return (String)response.getReturnValue( "email", String.class );
		}
		
		return null;
	}

	/**
	 * Collects each group member's email, skipping null or blank ones. For example, members with
	 * "a", "" and "c" give "a,c". If no member has an address the result is "", which run treats
	 * as no recipient.
	 */
	private String lookupEmailInGroup(String groupName){
		
		ServiceRequestObj req = new ServiceRequestObj("directory_users_in_group", "policy");
		
		req.setParameter("group", groupName );
		
		ServiceResponseObj response = req.send( "DirectoryService" );
		
		List users = (List)response.getReturnValue("users", List.class);
		
		Iterator iter = users.iterator();
		StringBuffer buff = new StringBuffer();
		User user;
		String email;
		while(iter.hasNext()){
			user = (User)iter.next();
			email = ((BPMUser)user).getEmail();
			if(email == null || email.trim().length() == 0 ){
				continue;
			}
			// The delimiter goes only before the second and later addresses, so the result has no
			// leading or trailing comma.
			buff.append(buff.length() > 0 ? LIST_DELIMITER + email : email );
			
		}
		
		return buff.toString();
	}
	
	/**
	 * Same joining as lookupEmailInGroup, but over the users returned for a title.
	 */
	private String lookupEmailWithTitle(String title){
		
		ServiceRequestObj req = new ServiceRequestObj("directory_users_with_title", "policy");
		
		req.setParameter("title", title );
		
		ServiceResponseObj response = req.send( "DirectoryService" );
		
		List users = (List)response.getReturnValue("users", List.class);
		
		Iterator iter = users.iterator();
		StringBuffer buff = new StringBuffer();
		User user;
		String email;
		
		while(iter.hasNext()){
			user = (User)iter.next();
			email = ((BPMUser)user).getEmail();
			if(email == null || email.trim().length() == 0 ){
				continue;
			}
			buff.append(buff.length() > 0 ? LIST_DELIMITER + email : email );
			
		}
		
		return buff.toString();
	}
	
	/**
	 * Prints the trimmed tokens of a sample list, split the same way sendMail splits addresses; it
	 * touches no engine state.
	 */
	public static void main(String args[]){
		
		String recipientList = "recipient1, recipient2, recipient3, recipient4";
		StringTokenizer strTok = new StringTokenizer(recipientList, LIST_DELIMITER);
		String recipentEmail;
		
		while(strTok.hasMoreTokens()){
			recipentEmail = (strTok.nextToken()).trim();
			System.out.println("[NotifyParticipant.main] email: " + recipentEmail );
		}
	}
}
