/*
 * Stand-in for the NXJ BPM engine: a label path that the navigator could not follow.
 */
package com.torrovo.nxj.bpm.engine.client;

public class NavigatorException extends Exception {

	public NavigatorException(String message) {
		super(message);
	}

	public NavigatorException(String message, Throwable cause) {
		super(message, cause);
	}
}
