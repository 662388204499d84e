/*
 * Stand-in for the NXJ BPM engine: an object of the engine's store, with a
 * unique id given when it is constructed, a label, string attributes and an ACL.
 */
package com.torrovo.nxj.bpm.engine.processMediation;

import com.torrovo.nxj.bpm.util.UniqueId;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class ProcessMediationObject implements Serializable {

	protected String id = UniqueId.getId();
	protected String label;
	protected Map attributes = new HashMap();
	protected ACL acl = new ACL();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getAttribute(String name) {
		return (String) attributes.get(name);
	}

	public void putAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public ACL getACL() {
		return acl;
	}

	public void setACL(ACL acl) {
		this.acl = (acl == null) ? new ACL() : acl;
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + label + " " + id + "]";
	}
}
