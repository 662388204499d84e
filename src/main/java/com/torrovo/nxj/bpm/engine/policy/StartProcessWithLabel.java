/*
 * Starts a child process cloned from a named process definition and links it with the current
 * process in both directions. startProcessWithLabel clones the definition whose label is held in
 * an operand and stores the child's id in an operand of the current process. It writes the current
 * process id into the child's return-address operand and copies the current title and invoker into
 * the child. It then saves the changes and starts the child. The two updateCreate helpers create
 * operands that do not yet exist and collect changed objects in sets that are saved together.
 */
package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.LabelPathFormatException;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.NavigatorException;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.OperandLengthException;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartProcessWithLabel implements PolicyAction {

	private static final Log log
		= LogFactory.getLog(StartProcessWithLabel.class);

	private Policy policy;
	private BPMEvent triggeringEvent;
	private NavigatorProxy navigator;

	/**
	 * Names of the policy script parameters read by this action; the first is also quoted in the
	 * blank-label error.
	 */
	private String PROCESS_TO_START_PARM = "Process to Start";
	private String RET_ADDR_OPERAND_PARM = "Return Address Operand";
	private String STARTED_PROC_PARM = "Started Process Address";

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
        try {
            startProcessWithLabel();
        } catch (NavigatorException ne){
            // Only the two checked exceptions are mapped here; a PolicyExecutionException from the
            // steps below passes through unchanged.
            throw new PolicyExecutionException("Cannot find operand ", ne);
        } catch (BPMProxyException rpe) {
            throw new PolicyExecutionException("Unable to start process ", rpe);
        }
		
	}
    
    public void startProcessWithLabel() throws BPMProxyException, NavigatorException {
		boolean debug = log.isDebugEnabled();
		if(navigator == null){
			throw new PolicyExecutionException ("NavigatorProxy was null");
		}

		/*
		 *  Step 0 - Gather Parameters
		 *      get navigator operand path for Process To Start (PROCESS_TO_START_PARM)
		 */
		LabelPath processLabelHolderPath = navigator.getParameterAsLabelPath(PROCESS_TO_START_PARM);

		/* 
		 * Step 1 - Clone Process
		 */

		Process childProcess = cloneProcessFromOperand(processLabelHolderPath);
		/*
		 * Step 3 - Set Process Reference in Parent
		 */ 

		Set remoteObjects = new HashSet();
		Set localObjects = new HashSet();
		// Create (if necessary) and populate operand based on STARTED_PROC_PARM
		// navigator value will be process id
		LabelPath newProcessRefPath = navigator.getParameterAsLabelPath(STARTED_PROC_PARM);
		updateCreateLocalOperand(newProcessRefPath,childProcess.getId(), localObjects);


		/*
		 * 4 - Set Return Address in Child 
		 *      set policy value to Return Address based on RET_ADDR_OPERAND_PARM
		 *      construct navigator operand based on this policy value
		 *      returned value will be current process id
		 */

		
		String remotePath = policy.getScriptParameter(RET_ADDR_OPERAND_PARM);

		String currProcId = navigator.getCurrentProcess().getId();
		// The return-address parameter's value is used as a label path inside the child, and the
		// current process id is written there.
		updateCreateRemoteOperand(childProcess, remotePath, currProcId, remoteObjects);
		
		// copy title and invoker of this process to the child
		LabelPath titlePath = navigator.getRelativeLabelPath("../Process Title");
		String thisTitle = null;
        // Title and invoker are read from the enclosing process through "../" paths, and a lookup
        // failure is rethrown as a NavigatorException wrapping the original.
        try {
            thisTitle = navigator.getOperand(titlePath).getIndexValue(); 
        }
        catch (NavigatorException ex) {
            throw new NavigatorException(
                    "NavigatorException ", ex);
        }
		updateCreateRemoteOperand(childProcess,
				"Process Title",
				thisTitle,
				remoteObjects);	
		
		LabelPath thisProcessInvokerPath = navigator.getRelativeLabelPath("../Process Invoker");
		Operand thisProcessInvoker = null;
        try {
            thisProcessInvoker = navigator.getOperand(thisProcessInvokerPath); 
        }
        catch (NavigatorException ex1) {
            throw new NavigatorException(
                    "NavigatorException ", ex1);
        }
		String invoker = thisProcessInvoker.getIndexValue();
		updateCreateRemoteOperand(childProcess,
				"Process Invoker",
				invoker,
				remoteObjects);	
		
		/*
		 * Step 5 - Commit changes
		 */
		if (debug) {
			log.debug("Updating operand values");
		}
		// Remote objects are saved before local ones, and both before the start, so the child
		// already holds its return address, title and invoker when it begins.
		navigator.setObjects(remoteObjects);
		navigator.setObjects(localObjects);
		
		/*
		 * 6- Start process
		 */
		if (debug) {
			log.debug ("Starting process id: " + childProcess);
		}
		navigator.startProcess(childProcess);
		
		if (debug) {
			log.debug ("Started process " + childProcess);
		}
	}


	/**
	 * Reads the definition label from the holder operand and clones the instance at
	 * "def:/<label>". The clone is renamed to the label of the current tree's root process and
	 * saved at once, before any operand is attached. A blank label such as "  " is rejected with
	 * an error naming the parameter.
	 */
	private Process cloneProcessFromOperand(LabelPath processNameHolderPath) throws BPMProxyException, NavigatorException {
		boolean debug = log.isDebugEnabled();
		Operand processLabelHolder = null;

		try {
			processLabelHolder = navigator.getOperand(processNameHolderPath);
		}
		catch (NavigatorException ex) {
            throw new NavigatorException(
                    "NavigatorException ", ex);
		}
		
		String newProcessLabel = processLabelHolder.getIndexValue(); 
		if ((newProcessLabel == null) || (newProcessLabel.trim().length() == 0)){
			String message = "Process Label not set in ${" + PROCESS_TO_START_PARM + "}";
			throw new PolicyExecutionException (message);
		}

		if (debug) {
			log.debug ("Cloning process - " + newProcessLabel);
		}
		LabelPath newProcessPath;
		try {
			newProcessPath = new LabelPath("def:/" + newProcessLabel );
		} catch (LabelPathFormatException e) {
			throw new PolicyExecutionException("Unable to construct process label path",e );
		}
		
		
        BPMObjectId newProcessId = navigator.cloneInstance(newProcessPath) ;
        Process newProcess = (Process)navigator.get(newProcessId);
		// get the current process tree's root
		Process rootProcess = (Process) navigator.get(navigator.getCurrentProcess().getRootProcess());
		
		// The clone takes the root's label: a clone of definition "Review" under a root labelled
		// "Order 7" is itself labelled "Order 7".
		newProcess.setLabel(rootProcess.getLabel());
		
		Set cloneUpdate = new HashSet ();
		cloneUpdate.add(newProcess);
		navigator.setObjects(cloneUpdate);
		
		return newProcess;
	}
	
	

	/**
	 * Finds the operand at the given path and treats a lookup failure as absent. A new operand is
	 * labelled with the path's last label, tied to the current process and listed in it, and the
	 * process joins the update set so that link is saved too. A value that is too long is only
	 * logged, and the operand is still added to the update set.
	 */
	private void updateCreateLocalOperand(LabelPath newProcessRefPath, String newValue, Set updatedObjects) 
	throws BPMProxyException {
		Process thisProcess = navigator.getCurrentProcess();


		Operand newProcessRef = null;
		try {
			newProcessRef = navigator.getOperand(newProcessRefPath);
		} catch (NavigatorException e2) {
			newProcessRef = null;
		}
		
		if (newProcessRef == null) {
			newProcessRef = new Operand();
			String[] labels = newProcessRefPath.getLabelArray();
			newProcessRef.setLabel(labels[labels.length-1]);
			newProcessRef.setProcess(new BPMObjectId (thisProcess.getId()));
			thisProcess.addOperand(new BPMObjectId(newProcessRef.getId()));
			updatedObjects.add(thisProcess);
		}

		try {
			newProcessRef.setIndexValue(newValue);
		}catch (OperandLengthException e) {
			log.error("New Process reference was larger than 4k.  Not set");
		}
		
		updatedObjects.add(newProcessRef);
	}
	
	
	
	
	/**
	 * Uses the same lookup-or-create pattern inside another process, addressed by a label path
	 * built from that process's id. Unlike the local version, a value that is too long is logged
	 * and then thrown as a BPMProxyException.
	 */
	private void updateCreateRemoteOperand(Process remoteProcess, String remotePath, String value, Set updatedObjects) 
	throws BPMProxyException {
		// try to get the operand in the remote process
		BPMObjectId rId = new BPMObjectId (remoteProcess.getId());
		LabelPath rPath = new LabelPath (4, rId, remotePath);


		Operand remOperand = null;
		try {
			remOperand = navigator.getOperand(rPath);
		} catch (NavigatorException e) {
			remOperand = null;
		}
		
		if (remOperand == null) {
			// get a new operand
			remOperand = new Operand();
			String[] labels = rPath.getLabelArray();
			remOperand.setLabel(labels[labels.length-1]);
			remoteProcess.addOperand(new BPMObjectId(remOperand.getId()));
			updatedObjects.add(remoteProcess);
		}

		try {
			remOperand.setIndexValue(value);
		} catch (OperandLengthException e1) {
			log.error("Unable to set operand value.  Length of 4k exceeded");
			throw new BPMProxyException(e1);
		}

		
		updatedObjects.add(remOperand);
	}
}
