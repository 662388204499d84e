/*
 * Stand-in for the NXJ BPM engine: an operand index value over its length.
 */
package com.torrovo.nxj.bpm.engine.processMediation;

public class OperandLengthException extends Exception {

	public OperandLengthException(String message) {
		super(message);
	}
}
