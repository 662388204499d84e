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
		boolean[] all = { true };
		replaced = ProcessTemplate.substitute(contents, path -> {
			String value = value((String) path);
			all[0] &= (value != null);
			return value;
		});
		return all[0];
	}

	protected String value(String path) {
		try {
			Operand operand = navigator.getOperand(navigator.getRelativeLabelPath(path));
			return (operand == null) ? null : operand.getIndexValue();
		} catch (NavigatorException x) {
			return null;
		}
	}

	public String getReplacedString() {
		return replaced;
	}
}
