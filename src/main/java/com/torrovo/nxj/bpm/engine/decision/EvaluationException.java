/*
 * Checked exception for evaluation failures, with or without a message.
 */
package com.torrovo.nxj.bpm.engine.decision;

public class EvaluationException extends Exception {

	public EvaluationException() {
	}
	
	public EvaluationException(String message) {
		super(message);
	}

}
