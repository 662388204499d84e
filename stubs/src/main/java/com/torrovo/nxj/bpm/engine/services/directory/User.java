/*
 * Stand-in for the NXJ BPM engine: a user of the directory.
 */
package com.torrovo.nxj.bpm.engine.services.directory;

public interface User {

	public String getName();
}
