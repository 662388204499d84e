/*
 * Stand-in for the NXJ BPM engine: a failure of the engine's storage.
 */
package com.torrovo.nxj.bpm.engine.storage;

public class StorageException extends Exception {

	public StorageException(String message) {
		super(message);
	}

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
