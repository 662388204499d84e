/*
 * Stand-in for the NXJ BPM engine: an access control list, a set of ACEs.
 */
package com.torrovo.nxj.bpm.engine.processMediation;

import java.util.HashSet;

public class ACL extends HashSet {

	public boolean hasACE(ACE ace) {
		return contains(ace);
	}
}
