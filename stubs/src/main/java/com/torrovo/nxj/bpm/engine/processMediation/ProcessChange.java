/*
 * Stand-in for the NXJ BPM engine: a change that the engine makes to a process.
 */
package com.torrovo.nxj.bpm.engine.processMediation;

import java.io.Serializable;

public abstract class ProcessChange implements Serializable {
}
