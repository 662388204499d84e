/*
 * Records a process start in the audit trail when the engine fires a policy event. The three
 * setters must be called before run, which dereferences both the event and the navigator. run
 * reads ProcessID and User from the event attributes and queries the navigator for that process
 * with its operands. It then hands the user, the process and the full query result to the storage
 * returned by AuditStorageFactory. Lookup and storage failures are logged through the navigator
 * and end run without being rethrown.
 */
package com.torrovo.nxj.bpm.audit;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

import java.util.Map;

/**
 * Implements the Policy action for performing ProcessStarted audit trail classification.
 */
public class AuditProcessStarted implements PolicyAction
{
	protected BPMEvent event;
	protected Policy thisPolicy;
	protected NavigatorProxy navigator;
		
	public AuditProcessStarted()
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
	 * @see com.torrovo.nxj.bpm.engine.PolicyAction#setNavigator(NavigatorProxy)
	 */
	public void setNavigator(NavigatorProxy navigator)
	{
		this.navigator = navigator;
	}
	
	public void run()
	{
		Map eventAttributes = event.getEventAttributes();
	
		String id = (String)eventAttributes.get("ProcessID");
		String user = (String)eventAttributes.get("User");
		
		// ProcessID keys the query, so run stops without storing anything when it is absent; User
		// is not checked and may reach storage as null.
		if (id == null)
		{
			navigator.logError("Event Attribute ProcessID was null");
			return;
		}
		
		com.torrovo.nxj.bpm.engine.processMediation.Process process = null;
		BPMObjects objects = null;
		
		try
		{
			QueryCriteria criteria = new QueryCriteria();
			criteria.setProcessId(new BPMObjectId(id));
			criteria.setIncludeOperands(true);
			objects = navigator.query(criteria, null);
			process = objects.getProcess(new BPMObjectId(id));
		}
		catch (BPMProxyException e)
		{
			navigator.logError("Error occurred while getting the process", e);
			return;
		}
		
		try
		{
			AuditStorage storage = AuditStorageFactory.getAuditStorage();
			storage.addProcessStarted(user, process, objects);
		}
		catch (Exception e)
		{
			// Every AuditStorage add method declares Exception, so any storage failure lands here
			// and is only logged; run returns normally either way.
			navigator.logError("Error occurred while adding processStarted", e);
		}
	}
}
