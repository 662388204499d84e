/*
 * Stand-in for the NXJ BPM engine: replaces each ${label path} in a text with
 * the value of the operand it names, through the navigator.
 */
package com.torrovo.nxj.bpm.util;

import com.torrovo.nxj.bpm.engine.client.NavigatorException;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;

public class OperandSubstitutor {

	protected NavigatorProxy navigator;
	protected String contents;
	protected String replaced;

	public OperandSubstitutor(NavigatorProxy navigator, String contents) {
		this.navigator = navigator;
		this.contents = contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	/**
	 * @return whether every operand named was found; those not found are left as they are
	 */
	public boolean replaceOperands() {
		if (contents == null) {
			replaced = null;
			return true;
		}
		boolean all = true;
		StringBuffer out = new StringBuffer();
		int pos = 0;
		int start;
		int end;
		while ((start = contents.indexOf("${", pos)) >= 0 && (end = contents.indexOf("}", start)) >= 0) {
			out.append(contents, pos, start);
			String value = null;
			try {
				Operand operand = navigator.getOperand(navigator.getRelativeLabelPath(contents.substring(start + 2, end)));
				value = (operand == null) ? null : operand.getIndexValue();
			} catch (NavigatorException x) {
				value = null;
			}
			if (value == null) {
				all = false;
				out.append(contents, start, end + 1);
			} else {
				out.append(value);
			}
			pos = end + 1;
		}
		out.append(contents.substring(pos));
		replaced = out.toString();
		return all;
	}

	public String getReplacedString() {
		return replaced;
	}
}
