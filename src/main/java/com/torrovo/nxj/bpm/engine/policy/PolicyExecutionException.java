package com.torrovo.nxj.bpm.engine.policy;

/**
 * Thrown by a policy whose run could not be completed.
 */
public class PolicyExecutionException extends RuntimeException {

	public PolicyExecutionException(String message) {
		super(message);
	}

	public PolicyExecutionException(String message, Throwable cause) {
		super(message, cause);
	}

	public PolicyExecutionException(Throwable cause) {
		super(cause);
	}
}
