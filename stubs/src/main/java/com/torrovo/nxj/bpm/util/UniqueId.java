/*
 * Stand-in for the NXJ BPM engine: unique ids for engine objects and audit rows.
 */
package com.torrovo.nxj.bpm.util;

import java.util.UUID;

public class UniqueId {

	public static String getId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
