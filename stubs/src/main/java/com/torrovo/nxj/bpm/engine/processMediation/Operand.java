/*
 * Stand-in for the NXJ BPM engine: an operand, whose index value holds at most
 * 4000 characters; a longer value belongs in the large value.
 */
package com.torrovo.nxj.bpm.engine.processMediation;

import com.torrovo.nxj.bpm.engine.BPMObjectId;

public class Operand extends ProcessMediationObject {

	public static final int MAX_INDEX_LENGTH = 4000;

	protected BPMObjectId process;
	protected String indexValue;
	protected String largeValue;

	public BPMObjectId getProcess() {
		return process;
	}

	public void setProcess(BPMObjectId process) {
		this.process = process;
	}

	public String getIndexValue() {
		return indexValue;
	}

	public void setIndexValue(String value) throws OperandLengthException {
		if (value != null && value.length() > MAX_INDEX_LENGTH) {
			throw new OperandLengthException("Operand value longer than " + MAX_INDEX_LENGTH + " characters");
		}
		indexValue = value;
	}

	public String getLargeValue() {
		return largeValue;
	}

	public void setLargeValue(String largeValue) {
		this.largeValue = largeValue;
	}
}
