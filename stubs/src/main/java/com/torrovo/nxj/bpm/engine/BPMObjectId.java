/*
 * Stand-in for the NXJ BPM engine: the id of an engine object.
 */
package com.torrovo.nxj.bpm.engine;

import java.io.Serializable;

public class BPMObjectId implements Serializable {

	protected String id;

	public BPMObjectId(String id) {
		this.id = id;
	}

	public boolean equals(Object o) {
		return (o instanceof BPMObjectId) && id.equals(((BPMObjectId) o).id);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return id;
	}
}
