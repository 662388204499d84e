/*
 * Stand-in for the NXJ BPM engine: changes the state of a process; state 3 finishes it.
 */
package com.torrovo.nxj.bpm.engine.processMediation;

public class ProcessStateChange extends ProcessChange {

	protected int state;

	public ProcessStateChange(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
