package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

import java.util.HashSet;
import java.util.Set;

/**
 * CopyLocalOperandWithID
 * <P>
 * Copies the value from an operand on the activity to the value of an operand 
 * in another process. 
 * The location of the operand to be copied is expressed in the Parameter "Source Operand".
 * The operand that is written to has the location of its enclosing process specified 
 * in operand "Destination Process ID", and then the label of the operand within that process
 * is specified in "Destination Operand Label".
 * 
 * 
 * Parameters and their meaning:
 * Source Operand | Operand to read from
 * Destination Process ID | Operand that holds id of Process to write to
 * Destination Operand Label | The label of the operand in that process to write to
 */
public class CopyLocalOperandWithID implements PolicyAction {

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
	 * The destination is resolved first through the process id held in an operand, then the
	 * source. Nothing is written until all three lookups succeed.
	 */
	public void run() {

        if (this.navigator == null) {
            throw new PolicyExecutionException("NavigatorProxy was null");
        }

		try{
			//First get id of destination process by obtaining value from Destination Process ID operand.
			LabelPath operandPath = this.navigator.getParameterAsLabelPath("Destination Process ID");
			Operand operand = navigator.getOperand(operandPath);
			// These PolicyExecutionExceptions are thrown inside the try, so the catch at the end
			// wraps them again and the specific message survives only as the cause.
			if(operand == null){
				String message = new StringBuffer().append("Could not find operand ").append(operandPath).toString();
				throw new PolicyExecutionException(message);
			}
			
			// Now get value from operand, which contains the id of the process.
			String processIdString = operand.getIndexValue();
			// A null, empty or whitespace-only id is rejected before a BPMObjectId is built from
			// it.
			if(processIdString == null || processIdString.trim().length() == 0){
				String message = "Empty value in operand ID holding destination process.";
				throw new PolicyExecutionException(message);
			}
			BPMObjectId processId = new BPMObjectId(processIdString);
			
			// Now we can create the label path to the destination operand
			LabelPath destLabelPath = new LabelPath(4, processId, 
					policy.getScriptParameter("Destination Operand Label"));
			// The operand label is the raw "Destination Operand Label" script parameter, not a
			// relative path. If the object found is not an Operand, the cast throws, and the catch
			// wraps that too.
			Operand destOperand = (Operand) this.navigator.get(destLabelPath);
			if(destOperand == null){
				String message = new StringBuffer().append("Could not find destination operand ").
										append(destLabelPath).toString();
				throw new PolicyExecutionException(message);
			}
						
			// Get the source operand
			LabelPath sourceOperandLabel = this.navigator.getParameterAsLabelPath("Source Operand");
			Operand sourceOperand = navigator.getOperand(sourceOperandLabel);
			// The source value itself is not checked, so a null or empty value is copied as is.
			if(sourceOperand == null){
				String message = new StringBuffer().append("Could not find source operand ").
										append(sourceOperandLabel).toString();
				throw new PolicyExecutionException(message);
			}
						
			// Modify the value and return it to the proxy
			destOperand.setIndexValue(sourceOperand.getIndexValue());
			
			// Set the modified objects
			Set objects = new HashSet();
			// Only the destination operand is handed back to the navigator; the source is left
			// unchanged.
			objects.add(destOperand);
			navigator.setObjects(objects);
			
			// Return
			return ;	
		}
		catch(Exception err){
			throw new PolicyExecutionException("could not add copy operand value", 
					err);
		}
    }

}
