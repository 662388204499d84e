/*
 * Stand-in for the NXJ BPM engine: the objects that a query returns.
 */
package com.torrovo.nxj.bpm.engine;

import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessMediationObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BPMObjects implements Serializable {

	protected Map objects = new LinkedHashMap();

	public void add(ProcessMediationObject object) {
		objects.put(new BPMObjectId(object.getId()), object);
	}

	public Process getProcess(BPMObjectId id) {
		Object o = objects.get(id);
		return (o instanceof Process) ? (Process) o : null;
	}

	public Operand getOperand(BPMObjectId id) {
		Object o = objects.get(id);
		return (o instanceof Operand) ? (Operand) o : null;
	}

	public List getOperands() {
		List operands = new ArrayList();
		for (Iterator i = objects.values().iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof Operand) {
				operands.add(o);
			}
		}
		return operands;
	}
}
