/*
 * Stand-in for the NXJ BPM engine: holds when all its conditions hold.
 */
package com.torrovo.nxj.bpm.engine.processMediation;

import java.util.Set;

public class ProcessConditionConjunction extends ProcessCondition {

	protected Set conditions;

	public ProcessConditionConjunction(Set conditions) {
		this.conditions = conditions;
	}

	public Set getConditions() {
		return conditions;
	}
}
