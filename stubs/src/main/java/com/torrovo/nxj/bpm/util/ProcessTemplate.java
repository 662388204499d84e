/*
 * Stand-in for the NXJ BPM engine: replaces each ${label} in a text with the
 * value of the operand so labelled in the process or its ancestors.
 */
package com.torrovo.nxj.bpm.util;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;

import java.util.Iterator;
import java.util.function.Function;

public class ProcessTemplate {

	/**
	 * @return the text with the labels found replaced, the others left as they are
	 */
	public static String toString(String template, Process process, BPMObjects objects) {
		return substitute(template, label -> lookup((String) label, process, objects));
	}

	/**
	 * Replaces each ${name} with the value found for it; a name with no value is left as it is.
	 */
	static String substitute(String template, Function values) {
		StringBuffer out = new StringBuffer();
		int pos = 0;
		int start;
		int end;
		while ((start = template.indexOf("${", pos)) >= 0 && (end = template.indexOf("}", start)) >= 0) {
			out.append(template, pos, start);
			Object value = values.apply(template.substring(start + 2, end));
			out.append(value == null ? template.substring(start, end + 1) : value);
			pos = end + 1;
		}
		return out.append(template.substring(pos)).toString();
	}

	protected static String lookup(String label, Process process, BPMObjects objects) {
		for (Process p = process; p != null; p = (p.getParent() == null) ? null : objects.getProcess(p.getParent())) {
			for (Iterator i = p.getOperands().iterator(); i.hasNext();) {
				Operand operand = objects.getOperand((BPMObjectId) i.next());
				if (operand != null && label.equals(operand.getLabel())) {
					return (operand.getIndexValue() == null) ? "" : operand.getIndexValue();
				}
			}
		}
		return null;
	}
}
