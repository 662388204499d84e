/*
 * Stand-in for the NXJ BPM engine: a process (or activity) with its parent,
 * subprocesses, operands, defined statuses, the statuses it holds, change
 * conditions, and start and end dates in Date.toString() form.
 */
package com.torrovo.nxj.bpm.engine.processMediation;

import com.torrovo.nxj.bpm.engine.BPMObjectId;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Process extends ProcessMediationObject {

	protected BPMObjectId parent;
	protected BPMObjectId root;
	protected Set subprocesses = new LinkedHashSet();
	protected Set operands = new LinkedHashSet();
	protected Set definedStatuses = new LinkedHashSet();
	protected Set statuses = new LinkedHashSet();
	protected List changeConditions = new ArrayList();
	protected String startDate;
	protected String endDate;

	public BPMObjectId getParent() {
		return parent;
	}

	public void setParent(BPMObjectId parent) {
		this.parent = parent;
	}

	/**
	 * The root of the process tree: the process itself when it has no parent.
	 */
	public BPMObjectId getRootProcess() {
		return (root == null) ? new BPMObjectId(id) : root;
	}

	public void setRootProcess(BPMObjectId root) {
		this.root = root;
	}

	public Set getSubprocesses() {
		return subprocesses;
	}

	public void addSubprocess(BPMObjectId id) {
		subprocesses.add(id);
	}

	public Set getOperands() {
		return operands;
	}

	public void addOperand(BPMObjectId id) {
		operands.add(id);
	}

	public Set getDefinedStatuses() {
		return definedStatuses;
	}

	public void addDefinedStatus(BPMObjectId id) {
		definedStatuses.add(id);
	}

	/**
	 * The ids of the statuses the process holds.
	 */
	public Set getStatuses() {
		return statuses;
	}

	public List getChangeConditions() {
		return changeConditions;
	}

	public void addChangeCondition(ProcessChangeCondition condition) {
		changeConditions.add(condition);
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
