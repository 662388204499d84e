/*
 * Records ACL updates in the audit storage. run reads the object ID, new ACL and user from the
 * triggering event's attributes and passes them to the storage returned by AuditStorageFactory.
 * setTriggeringEvent and setNavigator must be called before run, since run dereferences both.
 */
package com.torrovo.nxj.bpm.audit;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

import java.util.Map;

/**
 * Implements the Policy action for performing AclUpdated audit trail classification.
 */
public class AuditAclUpdated implements PolicyAction
{
	protected BPMEvent event;
	protected Policy thisPolicy;
	protected NavigatorProxy navigator;
		
	public AuditAclUpdated()
	{
	}
	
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
	
		String objectId = (String)eventAttributes.get("ObjectID");
		ACL newACL = (ACL)eventAttributes.get("NewACL");
		String user = (String)eventAttributes.get("User");
		
		// A missing object ID or ACL is only logged; the record is still written with the null
		// value.
		if (objectId == null)
		{
			navigator.logError("Event Attribute ObjectID was null");
		}
		
		if (newACL == null)
		{
			navigator.logError("Event Attribute NewACL was null");
		}
		
		// Storage lookup or write failures are caught and logged through the navigator, so run
		// does not throw them.
		try
		{
			AuditStorage storage = AuditStorageFactory.getAuditStorage();
			storage.addAclUpdated(user, objectId, newACL);
		}
		catch (Exception e)
		{
			navigator.logError("Error occurred while adding ACLUpdated", e);
		}
	}
}
