/*
 * Records operand updates in the audit storage. run takes the operand ID, label, large value,
 * index value and user from the triggering event's attributes and passes all five to
 * addOperandUpdated. The event and the navigator must be set before run, because run reads the
 * event and logs through the navigator.
 */
package com.torrovo.nxj.bpm.audit;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

import java.util.Map;

/**
 * Implements the Policy action for performing OperandUpdated audit trail classification.
 */
public class AuditOperandUpdated implements PolicyAction
{
	protected BPMEvent event;
	protected Policy thisPolicy;
	protected NavigatorProxy navigator;
	
	/**
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#setTriggeringEvent(com.torrovo.nxj.bpm.engine.BPMEvent)
	 */
	public void setTriggeringEvent(BPMEvent triggeringEvent)
	{
		event = triggeringEvent;
	}

	/**
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#setPolicy(com.torrovo.nxj.bpm.engine.processMediation.Policy)
	 */
	public void setPolicy(Policy thisPolicy)
	{
		this.thisPolicy = thisPolicy;
	}
	
	/**
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#setNavigator(com.torrovo.nxj.bpm.engine.client.NavigatorProxy)
	 */
	public void setNavigator(NavigatorProxy navigator)
	{
		this.navigator = navigator;
	}
	
	public void run()
	{
		Map eventAttributes = event.getEventAttributes();
	
		String operandId = (String)eventAttributes.get("OperandID");
		String operandLabel = (String)eventAttributes.get("OperandLabel");
		// The large value and index value are not checked, so either may reach storage as null.
		String largeValue = (String)eventAttributes.get("OperandLargeValue");
		String indexValue = (String)eventAttributes.get("OperandIndexValue");
		String user = (String)eventAttributes.get("User");
		
		// Missing ID or label is logged but does not stop the write.
		if (operandId == null)
		{
			navigator.logError("Event Attribute OperandID was null");
		}
		
		if (operandLabel == null)
		{
			navigator.logError("Event Attribute OperandLabel was null");
		}
		
		// Any exception from obtaining or writing to storage is logged with its cause rather than
		// propagated to the engine.
		try
		{
			AuditStorage storage = AuditStorageFactory.getAuditStorage();
			storage.addOperandUpdated(user, operandId, operandLabel, largeValue, indexValue);
		}
		catch (Exception e)
		{
			navigator.logError("Error occurred while adding operandUpdated", e);
		}
	}
}
