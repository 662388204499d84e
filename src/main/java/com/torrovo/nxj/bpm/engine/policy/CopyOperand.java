package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

import java.util.HashSet;
import java.util.Set;

/**
 * CopyOperand
 * <P>
 * Copies the value from one operand to the value of another operand. 
 * The location of the operand to be copied is expressed in the Parameter "Source Operand".
 * The location of the operand that is written to is expressed in the Parameter "Destination Operand".
 * 
 * Parameters and their meaning:
 * Source Operand | Operand to read from
 * Destination Operand | Operand to write to
 */
public class CopyOperand implements PolicyAction {

	private Policy policy;
	private BPMEvent triggeringEvent;
	private NavigatorProxy navigator;

	public void setTriggeringEvent(BPMEvent triggeringEvent) {
		this.triggeringEvent = triggeringEvent;
	}

	public void setPolicy(Policy thisPolicy) {
		this.policy = thisPolicy;
	}
	
	public void setNavigator(NavigatorProxy navigator) {
		this.navigator = navigator;
	}

	/**
	 * Both operands are resolved from parameter label paths, and the value is written only after
	 * both are found.
	 */
	public void run() {

        if (this.navigator == null) {
            throw new PolicyExecutionException("NavigatorProxy was null");
        }

		try{
			
			// Get the source operand
			LabelPath sourceOperandLabel = this.navigator.getParameterAsLabelPath("Source Operand");
			Operand sourceOperand = navigator.getOperand(sourceOperandLabel);
			// Thrown inside the try, so the catch at the end rewraps it and this message becomes
			// the cause.
			if(sourceOperand == null){
				String message = new StringBuffer().append("Could not find source operand ").
										append(sourceOperandLabel).toString();
				throw new PolicyExecutionException(message);
			}
						
			// Get the destination operand
			LabelPath destLabelPath = this.navigator.getParameterAsLabelPath("Destination Operand");
			Operand destOperand = navigator.getOperand(destLabelPath);
			// The source value is not checked here either, so null or empty values are copied as
			// is.
			if(destOperand == null){
				String message = new StringBuffer().append("Could not find destination operand ").
										append(destLabelPath).toString();
				throw new PolicyExecutionException(message);
			}
						
			// Modify the value and return it to the proxy
			destOperand.setIndexValue(sourceOperand.getIndexValue());
			
			// Set the modified objects
			Set objects = new HashSet();
			// Only the destination operand is handed back to the navigator.
			objects.add(destOperand);
			navigator.setObjects(objects);
			
			// Return
			return ;	
		}
		catch(Exception err){
			throw new PolicyExecutionException("Could not copy operand value", 
					err);
		}
    }

}
