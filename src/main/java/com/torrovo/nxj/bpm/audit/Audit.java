/*
 * Installs or removes the audit-trail policies on the BPM server according to yes/no flags in
 * AuditTrail.properties. Run from the command line, main reads the server URL from
 * frontDesk.properties, logs in through an XMLBPMProxy, and then calls installPolicies. Run as a
 * policy by the engine, setNavigator supplies the proxy and run calls installPolicies. Either way,
 * engineProxy must be set before installPolicies, because removePolicy and setPolicy make every
 * server call through it. For each enabled flag, the policy names one of the Audit* handler
 * classes as its source code.
 */
package com.torrovo.nxj.bpm.audit;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.BPMProperties;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.client.XMLBPMProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessMediationObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Installs policies to perform logging on tracked objects.
 */
public class Audit implements PolicyAction
{	
	/**
	 * Each label identifies one audit policy on the server. setPolicy looks the policy up by label
	 * and removePolicy deletes by label, so renaming a constant leaves any policy stored under the
	 * old label untouched.
	 */
	protected static final String PROCESS_STARTED_LABEL = "BPM Audit Process Started";
	protected static final String PROCESS_STOPPED_LABEL = "BPM Audit Process Stopped";
	protected static final String STATUS_ADDED_LABEL = "BPM Audit Status Added";
	protected static final String STATUS_REMOVED_LABEL = "BPM Audit Status Removed";
	protected static final String POLICY_EXECUTED_LABEL = "BPM Audit Policy Executed";
	protected static final String OPERAND_UPDATED_LABEL = "BPM Audit Operand Updated";
	protected static final String ACL_UPDATED_LABEL = "BPM Audit ACL Updated";
		
	/**
	 * Set by main after a successful login, or by setNavigator when the engine runs this class.
	 */
	protected BPMProxy engineProxy;
		
	public static void main(String[] args)
	{
		// Exactly two arguments are required; any other count prints usage and exits.
		if (args.length != 2)
		{
			System.out.println("Usage: " + Audit.class.getName() + " <username> <password>");
			return;
		}
		
		String username = args[0];
		String password = args[1];
		
		Properties properties = BPMProperties.getProperties("frontDesk.properties");
		// A missing file and an empty file are handled alike: nothing is contacted and the method
		// returns.
		if (properties == null || properties.size() <= 0)
		{
			System.out.println("frontDesk.properties was not found or malformatted.");
			return;
		}
		
		String frontDesk = properties.getProperty("frontdesk.url");
		
		System.out.println("frontdesk is '" + frontDesk + "'.");
		
		BPMProxy aBPMProxy = null;
		
		try
		{
			aBPMProxy = new XMLBPMProxy(new URL(frontDesk));
		}
		catch (MalformedURLException e)
		{
			System.out.println("Invalid URL: '" + frontDesk + "'.");
			return;
		}
		
		try
		{
			// Any login failure ends main before any policy is touched. Code 411 gets a
			// credentials message, and every other code prints the exception text.
			aBPMProxy.login(username, password);
		}
		catch (BPMProxyException e)
		{
			// 411: invalid credentials
			if (e.getResponseCodeNbr() == 411)
			{
				System.out.println("Error occurred while setting AuditTrail properties.");
				System.out.println("Invalid username and password provided");
				return;
			}
			else
			{
				System.out.println(e.getMessage());
				return;
			}
		}
		
		Audit audit = new Audit();
		// The proxy is assigned before installPolicies because that method uses the field for
		// every call.
		audit.engineProxy = aBPMProxy;
		audit.installPolicies();
	}
	
	private void installPolicies()
	{
		// If this file is missing or empty, no policy is installed or removed.
		Properties properties = BPMProperties.getProperties("AuditTrail.properties");
		if (properties == null || properties.size() <= 0)
		{
			System.out.println("AuditTrail.properties was not found or malformatted.");
			return;
		}
		
		String value;
		
		// A flag counts as enabled only when its trimmed value equals "true", ignoring case. For
		// example, " TRUE " installs the policy, while "yes" or a missing key removes it. The six
		// blocks below repeat this pattern with their own key, label, handler class and event
		// name.
		value = properties.getProperty("audit.process.started");
		if (value == null || ! value.trim().equalsIgnoreCase("true"))
		{
			removePolicy(PROCESS_STARTED_LABEL, "ProcessStarted");
		}
		else
		{
			// The fully qualified class name passed here becomes the policy's source code, and
			// "ProcessStarted" is the event it is bound to.
			setPolicy(PROCESS_STARTED_LABEL, "com.torrovo.nxj.bpm.audit.AuditProcessStarted", "ProcessStarted");
		}
		
		value = properties.getProperty("audit.process.stopped");
		if (value == null || ! value.trim().equalsIgnoreCase("true"))
		{
			removePolicy(PROCESS_STOPPED_LABEL, "ProcessFinished");
		}
		else
		{
			setPolicy(PROCESS_STOPPED_LABEL, "com.torrovo.nxj.bpm.audit.AuditProcessStopped", "ProcessFinished");
		}
		
		value = properties.getProperty("audit.status.added");
		if (value == null || ! value.trim().equalsIgnoreCase("true"))
		{
			removePolicy(STATUS_ADDED_LABEL, "StatusAddition");
		}
		else
		{
			setPolicy(STATUS_ADDED_LABEL, "com.torrovo.nxj.bpm.audit.AuditStatusAdded", "StatusAddition");
		}
		
		value = properties.getProperty("audit.status.removed");
		if (value == null || ! value.trim().equalsIgnoreCase("true"))
		{
			removePolicy(STATUS_REMOVED_LABEL, "StatusRemoval");
		}
		else
		{
			setPolicy(STATUS_REMOVED_LABEL, "com.torrovo.nxj.bpm.audit.AuditStatusRemoved", "StatusRemoval");
		}
		
		value = properties.getProperty("audit.policy.executed");
		if (value == null || ! value.trim().equalsIgnoreCase("true"))
		{
			removePolicy(POLICY_EXECUTED_LABEL, "PolicyExecuted");
		}
		else
		{
			setPolicy(POLICY_EXECUTED_LABEL, "com.torrovo.nxj.bpm.audit.AuditPolicyExecuted", "PolicyExecuted");
		}
		
		value = properties.getProperty("audit.operand.updated");
		if (value == null || ! value.trim().equalsIgnoreCase("true"))
		{
			removePolicy(OPERAND_UPDATED_LABEL, "OperandUpdated");
		}
		else
		{
			setPolicy(OPERAND_UPDATED_LABEL, "com.torrovo.nxj.bpm.audit.AuditOperandUpdated", "OperandUpdated");
		}
				
		// To add an audit event, add a label constant and one more block in this form.
		value = properties.getProperty("audit.acl.updated");
		if (value == null || ! value.trim().equalsIgnoreCase("true"))
		{
			removePolicy(ACL_UPDATED_LABEL, "AclUpdated");
		}
		else
		{
			setPolicy(ACL_UPDATED_LABEL, "com.torrovo.nxj.bpm.audit.AuditAclUpdated", "AclUpdated");
		}
	}
	
	/**
	 * Removes the Policy for the given event.
	 */
	protected void removePolicy(String label, String event)
	{
		System.out.println("Removing policy for event: " + event + "...");
		
		try
		{
			// Deletes the Policy found under this label path, whatever event it was created for.
			engineProxy.delete(new LabelPath(6, null, label), Policy.class);
		}
		catch (BPMProxyException e)
		{
			// A not-found response means there is nothing to remove, so disabling an absent policy
			// is silent. Other errors are printed rather than thrown, so installPolicies goes on
			// to the remaining flags.
			if (e.getResponseCodeNbr() == 420) // Objects not found
				return;
			System.out.println("Error occurred while removing policy for " + event + " event");
			System.out.println("correct the following error and try again");
			System.out.println(e.getMessage());
			return;
		}	
	}
	
	/**
	 * Ensures a policy exists for the given event.
	 */
	protected void setPolicy(String label, String classname, String event)
	{
		System.out.println("Setting policy for event: " + event + "...");
		
		Policy policy = null;
		
		try
		{
			// If any object already exists under the label, the method returns without changing
			// it. An existing policy is therefore not updated even when its class name or event
			// differs.
			ProcessMediationObject pmo = engineProxy.get(new LabelPath(6, null, label));
			if (pmo != null)
				return;
			
			policy = makePolicy(label, classname, event);
		}
		catch (BPMProxyException e)
		{
			// A not-found error from the lookup is the normal "absent" case and leads to creating
			// the policy. Any other error prints and stops here.
			if (e.getResponseCodeNbr() != 420) // Objects not found
			{
				System.out.println("Error occurred setting policy for " + event + " event");
				System.out.println("correct the following error and try again");
				System.out.println(e.getMessage());
				return;
			}
			
			policy = makePolicy(label, classname, event);
		}
		
		// setObjects takes a set, so the single new policy is wrapped in one.
		Set set = new HashSet();
		set.add(policy);

		try
		{
			engineProxy.setObjects(set);
		}
		catch (BPMProxyException e)
		{
			System.out.println("Error occurred setting policy for " + event + " event");
			System.out.println("correct the following error and try again");
			System.out.println(e.getMessage());
			return;
		}
	}
	
	/**
	 * Builds an unsaved Policy with a null event source, Java language and source code type 1,
	 * whose source code is the handler class name. setPolicy saves it through setObjects.
	 */
	protected Policy makePolicy(String label, String classname, String event)
	{
		Policy policy = new Policy();
		policy.setLabel(label);
		policy.setEventSource(null);
		policy.setEventName(event);
		policy.setLanguage("java");
		policy.setSourceCodeType(1);
		policy.setSourceCode(classname);
		
		return policy;
	}
		
	//---------------------------------------------------------------------------------------------
	// PolicyAction methods.
	//---------------------------------------------------------------------------------------------
	/**
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#setNavigator(NavigatorProxy)
	 */
	public void setNavigator(NavigatorProxy nav)
	{
		// The navigator is stored in the same field main fills, so when the engine runs this
		// class, policy lookups and changes go through the navigator.
		engineProxy = nav;
	}


	/**
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#setPolicy(Policy)
	 */
	public void setPolicy(Policy thisPolicy)
	{
	}

	/**
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#setTriggeringEvent(BPMEvent)
	 */
	public void setTriggeringEvent(BPMEvent triggeringEvent)
	{
	}

	/**
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#run()
	 */
	public void run()
	{
		// Reapplies the current AuditTrail.properties flags using the proxy given by setNavigator.
		installPolicies();
	}
}
