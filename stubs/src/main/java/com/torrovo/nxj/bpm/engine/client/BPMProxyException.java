/*
 * Stand-in for the NXJ BPM engine: an engine call that failed; 411 is a failed
 * login, 420 an object that was not found.
 */
package com.torrovo.nxj.bpm.engine.client;

public class BPMProxyException extends Exception {

	protected int responseCodeNbr;

	public BPMProxyException(int responseCodeNbr, String message) {
		super(message);
		this.responseCodeNbr = responseCodeNbr;
	}

	public BPMProxyException(String message) {
		super(message);
	}

	public BPMProxyException(Throwable cause) {
		super(cause);
	}

	public int getResponseCodeNbr() {
		return responseCodeNbr;
	}
}
