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
 * CopyRemoteOperandWithID
 * <P>
 * Copies the value from an operand in another process to the value of an operand 
 * on the activity. 
 * The operand that is read from has the location of its enclosing process specified 
 * in operand "Source Process ID", and then the label of the operand within that process
 * is specified in "Source Operand Label".
 * 
 * 
 * Parameters and their meaning:
 * Source Process ID | Operand that holds id of Process that holds the source operand
 * Source Operand Label | The label of the source operand within the source process 
 * Destination Operand | Operand to write to
 */
public class CopyRemoteOperandWithID implements PolicyAction {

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
	 * This mirrors CopyLocalOperandWithID: here the source is found through a process id held in
	 * an operand, and the destination by a parameter label path.
	 */
	public void run() {

        if (this.navigator == null) {
            throw new PolicyExecutionException("NavigatorProxy was null");
        }

		try{
			//First get id of source process by obtaining value from Source Process ID operand.
			LabelPath operandPath = this.navigator.getParameterAsLabelPath("Source Process ID");
			Operand operand = navigator.getOperand(operandPath);
			// Thrown inside the try, so the catch at the end rewraps it with its own message and
			// keeps this one as the cause.
			if(operand == null){
				String message = new StringBuffer().append("Could not find operand ").append(operandPath).toString();
				throw new PolicyExecutionException(message);
			}
			
			// Now get value from operand, which contains the id of the process.
			String processIdString = operand.getIndexValue();
			// A null, empty or whitespace-only id is rejected before a BPMObjectId is built from
			// it.
			if(processIdString == null || processIdString.trim().length() == 0){
				String message = "Empty value in operand ID holding source process.";
				throw new PolicyExecutionException(message);
			}
			BPMObjectId processId = new BPMObjectId(processIdString);
			
			// Now we can create the label path to the source operand
			LabelPath sourceLabelPath = new LabelPath(4, processId, 
											policy.getScriptParameter("Source Operand Label"));
			// The label comes raw from "Source Operand Label". If the object found is not an
			// Operand, the cast throws, and the catch wraps that.
			Operand sourceOperand = (Operand) this.navigator.get(sourceLabelPath);
			if(sourceOperand == null){
				String message = new StringBuffer().append("Could not find source operand ").
										append(sourceLabelPath).toString();
				throw new PolicyExecutionException(message);
			}
			
			// Get the destination operand
			LabelPath destOperandLabel = this.navigator.getParameterAsLabelPath("Destination Operand");
			Operand destOperand = navigator.getOperand(destOperandLabel);
			if(destOperand == null){
				String message = new StringBuffer().append("Could not find destination operand ").
										append(destOperandLabel).toString();
				throw new PolicyExecutionException(message);
			}
							
			// Modify the value and return it to the proxy
			destOperand.setIndexValue(sourceOperand.getIndexValue());
			
			// Set the modified objects
			Set objects = new HashSet();
			// Only the destination operand is handed back; the remote source is read and not
			// modified.
			objects.add(destOperand);
			navigator.setObjects(objects);
			
			// Return
			return ;	
		}
		catch(Exception err){
			throw new PolicyExecutionException("Could not copy remote operand value", 
					err);
		}
    }

}
