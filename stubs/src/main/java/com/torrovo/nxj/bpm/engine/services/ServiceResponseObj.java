/*
 * Stand-in for the NXJ BPM engine: a service's answer, its return values or its error.
 */
package com.torrovo.nxj.bpm.engine.services;

import java.util.HashMap;
import java.util.Map;

public class ServiceResponseObj {

	protected Map returnValues = new HashMap();
	protected String error;

	public boolean failed() {
		return error != null;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setReturnValue(String name, Object value) {
		returnValues.put(name, value);
	}

	public Object getReturnValue(String name, Class type) {
		Object value = returnValues.get(name);
		return type.isInstance(value) ? value : null;
	}

	public String toString() {
		return failed() ? "failed: " + error : "ok: " + returnValues;
	}
}
