/*
 * Stand-in for the NXJ BPM engine: a condition on processes that a change condition waits for.
 */
package com.torrovo.nxj.bpm.engine.processMediation;

import java.io.Serializable;

public abstract class ProcessCondition implements Serializable {
}
