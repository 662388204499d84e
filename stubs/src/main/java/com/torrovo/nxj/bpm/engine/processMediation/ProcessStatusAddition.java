/*
 * Stand-in for the NXJ BPM engine: adds a status to a process.
 */
package com.torrovo.nxj.bpm.engine.processMediation;

import com.torrovo.nxj.bpm.engine.BPMObjectId;

public class ProcessStatusAddition extends ProcessChange {

	protected BPMObjectId statusId;

	public ProcessStatusAddition(BPMObjectId statusId) {
		this.statusId = statusId;
	}

	public BPMObjectId getStatusId() {
		return statusId;
	}
}
