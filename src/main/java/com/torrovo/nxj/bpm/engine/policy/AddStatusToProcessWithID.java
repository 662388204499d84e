package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.NavigatorException;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AddStatusToProcessWithID
 * 
 * Adds a status label to the process specified by the operand with id "Process ID".
 * 
 * Parameters:
 * 
 * <ul>
 * Parameter Name |Status Label |A label of the status to assign to the process |String
 *                |Process ID  |The path to an operand that contains the process id in its value|LabelPath
 * </ul>
 * 
 */
public class AddStatusToProcessWithID implements PolicyAction {

    private static Log log = LogFactory.getLog(AddStatusToProcessWithID.class);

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

	public void run() {
		
		// The debug flag is read once so that no log strings are built when debug logging is off.
		boolean debug = log.isDebugEnabled();
			
		if (this.navigator == null) {
			throw new PolicyExecutionException("NavigatorProxy was null");
		}
		
		// In this version of the policy, we get the process to which to add a status by the id.
		LabelPath operandPath = this.navigator.getParameterAsLabelPath("Process ID");
		if(debug){
			log.debug(new StringBuffer().append("Process ID param = ").append(operandPath).toString());
		}
		
		Operand operand; 
		try{
			// Only NavigatorException is caught here. Any other exception from the lookup reaches
			// the caller unwrapped.
			operand = this.navigator.getOperand(operandPath);
		}
		catch(NavigatorException e){
			String message = new StringBuffer().append("Could not find operand ").append(operandPath).toString();
			// The cause is logged here because the exception thrown next carries only the message.
			log.error(message,e);
			throw new PolicyExecutionException(message);
		}
		
		// Now get value from operand, which contains the id of the process.
		String processIdString = operand.getIndexValue();
		// A null, empty or whitespace-only id is rejected before a BPMObjectId is built from it.
		if(processIdString == null || processIdString.trim().length() == 0){
			String message = "Empty value in operand ID of process to add status.";
			throw new PolicyExecutionException(message);
		}
		
		if(debug){
			log.debug(new StringBuffer().append("ProcessID = ").append(processIdString).toString());
		}
		
		BPMObjectId processId = new BPMObjectId(processIdString);
		
		// Now we can create the label path to the process
		LabelPath processPath = new LabelPath(3, processId, ".");
		// Both paths are rooted at the same processId. The status label is taken directly from the
		// "Status Label" script parameter, not through getParameterAsLabelPath.
		LabelPath statusPath = new LabelPath(5, processId , policy.getScriptParameter("Status Label"));
		
		if(debug){
			log.debug(new StringBuffer().append("statusPath parm = ").append(statusPath).toString());
		}
		// Only BPMProxyException is turned into a PolicyExecutionException. Other exceptions from
		// the add propagate unchanged.
		try{
			this.navigator.addStatusToProcess(processPath, statusPath);
		}
		catch(BPMProxyException e){
			e.printStackTrace();
			throw new PolicyExecutionException("Unable to add status to process");
		}
		
		if(debug){
			// The "Status Label" parameter is read again here only for the log message.
			log.debug(new StringBuffer().append("Added status ").append(policy.getScriptParameter("Status Label")).
						append(" to process ").append(processId).toString());
		}

    }

}
