/*
 * Stand-in for the NXJ BPM engine: an event that the engine fires, with its attributes.
 */
package com.torrovo.nxj.bpm.engine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BPMEvent implements Serializable {

	protected String eventName;
	protected BPMObjectId scopeNodeId;
	protected Map eventAttributes = new HashMap();

	public BPMEvent(String eventName, BPMObjectId scopeNodeId) {
		this.eventName = eventName;
		this.scopeNodeId = scopeNodeId;
	}

	public String getEventName() {
		return eventName;
	}

	public BPMObjectId getScopeNodeId() {
		return scopeNodeId;
	}

	public Map getEventAttributes() {
		return eventAttributes;
	}

	public String toString() {
		return eventName + " " + eventAttributes;
	}
}
