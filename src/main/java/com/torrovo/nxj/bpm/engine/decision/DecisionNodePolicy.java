/*
 * Runs a decision node and routes it: it reads a count plus paired expression and status strings
 * from the policy's script parameters, evaluates each expression against operands fetched through
 * the navigator, adds the status of every true expression (or the Otherwise label when none is
 * true) to the node, then stops the current process. The steps share state through the count and
 * the three arrays. Failures become DecisionNodeException and are printed to standard error, not
 * thrown to the caller.
 */
package com.torrovo.nxj.bpm.engine.decision;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.decision.parse.ParseException;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

public class DecisionNodePolicy implements PolicyAction {
	
	/**
	 * Per-expression keys append the index, so a count of 2 reads Expression0, Status0,
	 * Expression1 and Status1.
	 */
	public static final String EXPRESSION_COUNT_PARAMETER = "ExpressionCount";
	public static final String EXPRESSION_PARAMETER = "Expression";
	public static final String STATUS_PARAMETER = "Status";
	public static final String OTHERWISE_STATUS_LABEL = "(Otherwise)";
	
	private Policy policy;
	protected NavigatorProxy navigator;
	
	/**
	 * The three arrays share this length and index, so expressions[i] pairs with statuses[i] and
	 * expressionResults[i].
	 */
	protected int expressionCount;
	protected String[] expressions;
	protected String[] statuses;
	protected boolean[] expressionResults;
	
	public DecisionNodePolicy() {
	}
	
	public void setTriggeringEvent(BPMEvent event) {
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}
	
	public void setNavigator(NavigatorProxy new_navigator) {
		// A null navigator is reported but still stored, so run later reports the missing
		// navigator and does nothing.
		if (new_navigator == null) {
			error("NavigatorProxy is null");
		}
		navigator = new_navigator;
	}
	
	public void run() {
		if (navigator == null) {
			error("Compiled policy was not given NavigatorProxy");
			return;
		}
		try {
			interruptableRun();
		} catch (InterruptedException x) {
			// Sets the interrupt flag again after catching, so callers up the stack can still see
			// the interrupt.
			Thread.currentThread().interrupt();
		} catch (Throwable x) {
			error("Problem executing policy",x);
		}
	}
	
	protected void interruptableRun() throws InterruptedException {
		// getExpressions must come first because it allocates the arrays the later steps index.
		// The first DecisionNodeException skips every step after it, so a failed evaluation adds
		// no status and the process is not stopped.
		try {
			getExpressions();
			evaluateExpressions();
			addStatuses();
			stopProcess();
		} catch (DecisionNodeException x) {
			error(x.getMessage(),x.getCause());
		}
	}
	
	protected void getExpressions() throws DecisionNodeException { 
		String countStr = policy.getScriptParameter(EXPRESSION_COUNT_PARAMETER);
		if (countStr == null) {
			throw new DecisionNodeException("Decision node missing metadata for "+EXPRESSION_COUNT_PARAMETER);
		}
		expressionCount = 0;
		try {
			expressionCount = Integer.parseInt(countStr);
		} catch (NumberFormatException x) {
			throw new DecisionNodeException("Decision node has bad metadata for "+EXPRESSION_COUNT_PARAMETER+": "+countStr);
		}
		// A negative count makes this allocation throw a runtime exception, which run reports as a
		// policy problem. A count of zero leaves the arrays empty, so only the Otherwise status is
		// added.
		expressions = new String[expressionCount];
		statuses = new String[expressionCount];
		expressionResults = new boolean[expressionCount];
		for (int i = 0; i < expressionCount; i++) {
			expressions[i] = policy.getScriptParameter(EXPRESSION_PARAMETER+i);
			if (expressions[i] == null) {
				throw new DecisionNodeException(EXPRESSION_PARAMETER+i+" not found");
			}
			statuses[i] = policy.getScriptParameter(STATUS_PARAMETER+i);
			if (statuses[i] == null) {
				throw new DecisionNodeException(STATUS_PARAMETER+i+" not found");
			}
		}
	}
	
	protected void evaluateExpressions() throws DecisionNodeException {
		NavigatorOperandRetriever retriever = new NavigatorOperandRetriever();
		retriever.setNavigator(navigator);
		Evaluator evaluator = new Evaluator();
		evaluator.setOperandRetriever(retriever);
		try {
			for (int i = 0; i < expressionCount; i++) {
				expressionResults[i] = evaluator.evaluate(expressions[i]);
			}
		} catch (ParseException x) {
			throw new DecisionNodeException("Problem parsing expression",x);
		} catch (EvaluationException x) {
			throw new DecisionNodeException("Problem evaluating expression",x);
		}
	}
	
	protected void stopProcess() throws DecisionNodeException {
		com.torrovo.nxj.bpm.engine.processMediation.Process p = navigator.getCurrentProcess();
		try {
			navigator.stopProcess(p);
		} catch (BPMProxyException x) {
			throw new DecisionNodeException("Unable to stop decision node:",x);
		}
	}

	protected void addStatuses() throws DecisionNodeException {
		// For results {true, false, true}, statuses 0 and 2 are both added, and Otherwise is
		// skipped.
		boolean triggerOtherwise = true;
		for (int i = 0; i < expressionCount; i++) {
			if (expressionResults[i]) {
				addStatus(statuses[i]);
				triggerOtherwise = false;
			}
		}
		if (triggerOtherwise) {
			addStatus(OTHERWISE_STATUS_LABEL);
		}
	}
	
	protected void addStatus(String statusName) throws DecisionNodeException {
		// Both paths are relative to the decision node: "./" plus the name finds the status
		// beneath it, and "." is the node itself.
		LabelPath statusPath = navigator.getRelativeLabelPath("./"+statusName);
		if (statusPath == null) {
			throw new DecisionNodeException("Could not find status \""+statusName+"\"");
		}
		LabelPath processPath = navigator.getRelativeLabelPath(".");
		if (processPath == null) {
			throw new DecisionNodeException("Could not find label path of decision node");
		}
		try {
			navigator.addStatusToProcess(processPath,statusPath);
		} catch (BPMProxyException x) {
			throw new DecisionNodeException("Could not add status \""+statusName+"\"",x);
		}
	}
	
	protected void error(String errorMessage) {
		System.err.println(errorMessage);
	}

	protected void error(String errorMessage, Throwable x) {
		// x is null when a DecisionNodeException has no cause, and then only the message is
		// printed.
		if (x != null) {
			x.printStackTrace();
		}
		System.err.println(errorMessage);
	}
}
