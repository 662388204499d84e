/*
 * Stand-in for the NXJ BPM engine: a status that a process defines and may hold.
 */
package com.torrovo.nxj.bpm.engine.processMediation;

public class Status extends ProcessMediationObject {

	public Status() {
	}

	public Status(String label) {
		setLabel(label);
	}
}
