/*
 * Stand-in for the NXJ BPM engine: a string that is not a label path.
 */
package com.torrovo.nxj.bpm.engine;

public class LabelPathFormatException extends Exception {

	public LabelPathFormatException(String message) {
		super(message);
	}
}
