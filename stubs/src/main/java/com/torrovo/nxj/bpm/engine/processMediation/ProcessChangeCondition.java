/*
 * Stand-in for the NXJ BPM engine: a change that the engine applies once, when its condition holds.
 */
package com.torrovo.nxj.bpm.engine.processMediation;

import java.io.Serializable;

public class ProcessChangeCondition implements Serializable {

	protected ProcessCondition condition;
	protected ProcessChange change;
	protected boolean applied = false;

	public ProcessChangeCondition(ProcessCondition condition, ProcessChange change) {
		this.condition = condition;
		this.change = change;
	}

	public ProcessCondition getCondition() {
		return condition;
	}

	public ProcessChange getChange() {
		return change;
	}

	public boolean isApplied() {
		return applied;
	}

	public void setApplied(boolean applied) {
		this.applied = applied;
	}
}
