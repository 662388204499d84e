/*
 * Stand-in for the NXJ BPM engine: what a policy class implements for the engine to run it.
 */
package com.torrovo.nxj.bpm.engine;

import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

public interface PolicyAction {

	public void setTriggeringEvent(BPMEvent triggeringEvent);

	public void setPolicy(Policy thisPolicy);

	public void setNavigator(NavigatorProxy navigator);

	public void run();
}
