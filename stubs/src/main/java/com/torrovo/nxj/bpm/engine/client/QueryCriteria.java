/*
 * Stand-in for the NXJ BPM engine: what a query returns: a process, with its
 * operands, with its ancestors.
 */
package com.torrovo.nxj.bpm.engine.client;

import com.torrovo.nxj.bpm.engine.BPMObjectId;

import java.io.Serializable;

public class QueryCriteria implements Serializable {

	protected BPMObjectId processId;
	protected boolean includeOperands = false;
	protected boolean includeParent = false;

	public BPMObjectId getProcessId() {
		return processId;
	}

	public void setProcessId(BPMObjectId processId) {
		this.processId = processId;
	}

	public boolean getIncludeOperands() {
		return includeOperands;
	}

	public void setIncludeOperands(boolean includeOperands) {
		this.includeOperands = includeOperands;
	}

	public boolean getIncludeParent() {
		return includeParent;
	}

	public void setIncludeParent(boolean includeParent) {
		this.includeParent = includeParent;
	}
}
