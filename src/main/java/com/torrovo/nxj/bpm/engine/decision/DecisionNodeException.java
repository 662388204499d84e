package com.torrovo.nxj.bpm.engine.decision;

/**
 * Reports a decision node that could not be decided or finished.
 */
public class DecisionNodeException extends Exception {

	public DecisionNodeException(String message) {
		super(message);
	}

	public DecisionNodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
