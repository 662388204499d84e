/*
 * Policy action that adds an integer script parameter to an operand's value and writes the sum
 * back through the navigator. The navigator must be set before run: it finds the operand from the
 * "Operand" parameter and stores the result, while the policy supplies "Increment Value". Failures
 * reach the caller as PolicyExecutionException.
 */
package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

/**
 * A simple policy example to increment a value stored in an operand
 * using the NXJBPM engine.
 */
public class IncrementOperand implements PolicyAction {
	
	private Policy policy;
	private BPMEvent triggeringEvent;
	private NavigatorProxy navigator;
	
	public IncrementOperand()
	{
		super();
	}
	
	public void setTriggeringEvent(BPMEvent triggeringEvent) {
		this.triggeringEvent = triggeringEvent;
	}
	
	public void setPolicy(Policy thisPolicy) {
		this.policy = thisPolicy;
	}

	public void setNavigator(NavigatorProxy navigator) {
		this.navigator = navigator;
	}
	
	public void run() {
		if( navigator == null ) {
			throw new PolicyExecutionException("NavigatorProxy was null");
		}
		try{
			LabelPath path = navigator.getParameterAsLabelPath("Operand");
			Operand operand = navigator.getOperand(path);
			if( operand == null ) {
				String message = "Could not find operand " + path;
				throw new PolicyExecutionException(message);
			}
			String opValue = operand.getIndexValue();
			// The operand's index value and the increment must both be decimal integer text; for
			// example "7" with Increment Value "3" stores "10".
			int intValue = Integer.parseInt(opValue);
			
			int incValue = Integer.parseInt(policy.getScriptParameter("Increment Value"));
			int newValue = intValue + incValue;
			navigator.setOperandValue(path, newValue + "");
		}catch(NumberFormatException nfe){
			throw new PolicyExecutionException("Could not parse the integer value of operand for process: "+navigator.getCurrentProcess(), nfe);
		}catch(Exception err){
			throw new PolicyExecutionException("Could not increment operand",err);
		}
	}
}
