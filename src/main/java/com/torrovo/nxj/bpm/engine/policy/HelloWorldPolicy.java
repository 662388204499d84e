/*
 * Policy action that, when run, only prints a fixed greeting to standard output; the policy,
 * triggering event and navigator passed to its setters are stored but never read by run.
 */
package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

public class HelloWorldPolicy implements PolicyAction {
	
	private Policy policy;
	private BPMEvent triggeringEvent;
	private NavigatorProxy navigator;
	
	public HelloWorldPolicy()
	{
		super();
	}
	
	public void setTriggeringEvent(BPMEvent triggeringEvent) {
		this.triggeringEvent = triggeringEvent;
	}
	
	public void setPolicy(Policy thisPolicy) {
		this.policy = thisPolicy;
	}

	public void setNavigator(NavigatorProxy navigator) {
		this.navigator = navigator;
	}
	
	/**
	 * Needs no setter to have been called first, since it reads no field.
	 */
	public void run() {
		System.out.println("Hello from the HelloWorldPolicy!");
	}

}
