/*
 * Records in the audit trail that a status was removed from a process. After the event and
 * navigator are set, run requires ProcessID and StatusID from the event attributes and takes User
 * as given. It fetches the process and the status one at a time with navigator.get rather than a
 * query. It then calls the storage's status-removed entry point with null for the query result.
 * Every missing id, fetch error or storage error is logged through the navigator, and run returns
 * without throwing.
 */
package com.torrovo.nxj.bpm.audit;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Status;

import java.util.Map;

/**
 * Implements the Policy action for performing StatusRemoved audit trail classification.
 */
public class AuditStatusRemoved implements PolicyAction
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
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#setNavigator(NavigatorProxy)
	 */
	public void setNavigator(NavigatorProxy navigator)
	{
		this.navigator = navigator;
	}
	
	public void run()
	{
		Map eventAttributes = event.getEventAttributes();
	
		String processId = (String)eventAttributes.get("ProcessID");
		String statusId = (String)eventAttributes.get("StatusID");
		String user = (String)eventAttributes.get("User");
		
		if (processId == null)
		{
			navigator.logError("Event Attribute ProcessID was null");
			return;
		}
		
		// The StatusID check also comes before any navigator call, so neither object is fetched
		// unless both ids are present.
		if (statusId == null)
		{
			navigator.logError("Event Attribute StatusID was null");
			return;
		}
		
		com.torrovo.nxj.bpm.engine.processMediation.Process process = null;
		Status status = null;
		try
		{
			process = (com.torrovo.nxj.bpm.engine.processMediation.Process)navigator.get(new BPMObjectId(processId)); 
			status = (Status)navigator.get(new BPMObjectId(statusId));
		}
		catch (BPMProxyException e)
		{
			navigator.logError("Error occurred while getting the process", e);
			return;
		}
		
		try
		{	
			AuditStorage storage = AuditStorageFactory.getAuditStorage();
			// The last argument is null because no BPMObjects result exists here; storage gets
			// only the two fetched objects.
			storage.addStatusRemoved(user, process, status, null);
		}
		catch (Exception e)
		{
			navigator.logError("Error occurred while adding statusRemoved", e);
		}
	}
}
