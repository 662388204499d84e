/*
 * Records policy executions in the audit storage. run reads the policy ID and label from the
 * triggering event's attributes and stores them with addPolicyExecuted. Unlike the other audit
 * handlers, it reads no user attribute. setTriggeringEvent and setNavigator must precede run.
 */
package com.torrovo.nxj.bpm.audit;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

import java.util.Map;

/**
 * Implements the Policy action for performing PolicyExecuted audit trail classification.
 */
public class AuditPolicyExecuted implements PolicyAction
{
	protected BPMEvent event;
	protected Policy thisPolicy;
	protected NavigatorProxy navigator;
		
	public AuditPolicyExecuted()
	{
	}
	
	/**
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#setTriggeringEvent(BPMEvent)
	 */
	public void setTriggeringEvent(BPMEvent triggeringEvent)
	{
		event = triggeringEvent;
	}

	/**
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#setPolicy(Policy)
	 */
	public void setPolicy(Policy thisPolicy)
	{
		this.thisPolicy = thisPolicy;
	}
	
	/**
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#setNavigator(NavigatorProxy)
	 */
	public void setNavigator(NavigatorProxy navigator)
	{
		this.navigator = navigator;
	}

	public void run()
	{
		Map eventAttributes = event.getEventAttributes();
	
		String policyId = (String)eventAttributes.get("PolicyID");
		String policyLabel = (String)eventAttributes.get("PolicyLabel");
		
		// A missing ID or label is logged, and the record is still attempted with null values.
		if (policyId == null)
		{
			navigator.logError("Event Attribute PolicyID was null");
		}
		
		if (policyLabel == null)
		{
			navigator.logError("Event Attribute PolicyLabel was null");
		}
		
		// Storage failures are logged through the navigator, not thrown, so one failed write does
		// not surface to the engine.
		try
		{
			AuditStorage storage = AuditStorageFactory.getAuditStorage();
			storage.addPolicyExecuted(policyId, policyLabel);
		}
		catch (Exception e)
		{
			navigator.logError("Error occurred while adding PolicyExecuted", e);
		}
	}
}
