/*
 * Fills a picklist operand's item list from the text of another operand. run finds the target
 * operand ("Picklist Operand") and the source ("Picklist Values") and splits the source text into
 * items with updatePicklistValues. It wraps the items in a fixed parameters XML document, stores
 * that as the target's "operandParameters" attribute, and saves only the target.
 */
package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class SetPicklistItems implements PolicyAction {

	private Policy policy;
	private BPMEvent triggeringEvent;
	private NavigatorProxy navigator;

	public void setTriggeringEvent(BPMEvent triggeringEvent){
		this.triggeringEvent = triggeringEvent;
	}


	public void setPolicy(Policy thisPolicy) {
		this.policy = thisPolicy;
	}

	public void setNavigator (NavigatorProxy navigator) {
		this.navigator = navigator;
	}

	public void run() {
		if(navigator == null){
			throw new PolicyExecutionException ("NavigatorProxy was null");
		}

		try {

			LabelPath labelPath = navigator.getParameterAsLabelPath("Picklist Operand");
			Operand operand = navigator.getOperand(labelPath);
			if (operand == null){
				String message = "Could not find operand " + labelPath;
				// Thrown inside the try, so it reaches the caller as the cause of the picklist
				// error below.
				throw new PolicyExecutionException (message);
			}

			LabelPath valuesPath = navigator.getParameterAsLabelPath("Picklist Values");
			Operand operandValues = navigator.getOperand(valuesPath);

			// note:  your values will be replaced with the ones in operandValues
			String always = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><parameters>";

			String xml = always;
			xml = xml+"<param name=\"list_values\">";
			xml = xml+"<label>Values:</label>";
			xml = xml+"<value>" + updatePicklistValues(operandValues.getIndexValue()) +"</value>";
			xml = xml+"<display_type>text</display_type>";
			xml = xml+"<editor_type>text</editor_type>";
			xml = xml+"</param>";
			xml = xml+ "</parameters>";


			operand.putAttribute("operandParameters", xml);

			Set objSet = new HashSet();
			objSet.add(operand);
			navigator.setObjects(objSet);
		} catch (Exception err) {
			throw new PolicyExecutionException("Error setting picklist info.",err);
		}

		return;
	}

	public String updatePicklistValues(String valuesOperand) {

		String delimiter = policy.getScriptParameter("Delimiters");

		// Every character of the "Delimiters" parameter separates items, and runs of delimiters
		// yield no empty tokens. With ",;" the text "a, b;;c" gives
		// <item>a</item><item>b</item><item>c</item> after trimming.
		StringTokenizer tokenizer = new StringTokenizer(valuesOperand, delimiter);
		valuesOperand = "";
		String strTemp;
		while(tokenizer.hasMoreElements()){
			strTemp = (String)tokenizer.nextElement();
			if (strTemp != null) {
				valuesOperand += "<item>"+escapeXml(trimNotNull(strTemp))+"</item>";
			}
		}
		return valuesOperand;
	}

	public String trimNotNull(String value){
		if (value == null){
			value = "";
		} else {
			value = value.trim();
		}
		return value;
	}

	// keep item text from breaking the surrounding XML
	private String escapeXml(String text){
		// Ampersands are replaced first so that the & added by &lt; and &gt; is not escaped again;
		// "a<b&c" becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
