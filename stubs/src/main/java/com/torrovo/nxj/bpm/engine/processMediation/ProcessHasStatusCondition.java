/*
 * Stand-in for the NXJ BPM engine: holds when the process holds the status.
 */
package com.torrovo.nxj.bpm.engine.processMediation;

import com.torrovo.nxj.bpm.engine.BPMObjectId;

public class ProcessHasStatusCondition extends ProcessCondition {

	protected BPMObjectId processId;
	protected BPMObjectId statusId;

	public ProcessHasStatusCondition(BPMObjectId processId, BPMObjectId statusId) {
		this.processId = processId;
		this.statusId = statusId;
	}

	public BPMObjectId getProcessId() {
		return processId;
	}

	public BPMObjectId getStatusId() {
		return statusId;
	}
}
