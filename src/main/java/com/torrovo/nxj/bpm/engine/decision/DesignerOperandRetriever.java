package com.torrovo.nxj.bpm.engine.decision;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.client.NavigatorException;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessMediationObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Resolves operand labels against a flat map from object ids to process mediation objects,
 * starting at the given process.
 */
public class DesignerOperandRetriever implements OperandRetriever {

private Map processMediationMap;
private Process startProcess;

public DesignerOperandRetriever(Map processMediationMap, Process process) {
	this.processMediationMap = processMediationMap;
	startProcess = process;
}

	public void retrieveOperand(String operandName, ValueHolder valueHolder) throws EvaluationException {
			Operand operand = null;
			try {
				// Three forms are accepted. A leading "/" walks from the root, "./" or "../" is
				// explicit and always resolves to null here, and anything else is searched outward
				// from the start process.
				if (operandName.startsWith("/")) { //Full Path
					if(operandName.length() == 1)
						throw new EvaluationException("\"/\" is not a valid operand label path");
					operand = resolveFullPath(operandName.substring(1));
				} else if (operandName.startsWith("../") || operandName.startsWith("./")) { //explicit path
					operand = resolveExplicitPath(operandName);
				} else { //implicit path
					operand = resolveImplicitPath(operandName);
				}
			} catch (NavigatorException ex) {
				// The navigator error is only logged; operand stays null and is reported as not
				// found below.
				error("[NavigatorOperandRetriever.retrieveOperand] Ther was an error while retrieving an operand, "+operandName);						
			}


			if (operand == null)
				throw new EvaluationException("Could not find operand \""+operandName+"\"");
			
			String value = operand.getIndexValue();
			// A null value becomes the empty string, which fails both numeric parses and is stored
			// as a string.
			if (value == null) value = "";

			// Long is tried first so "42" stays integral. "4.2" or "1e3" falls through to double,
			// and anything unparseable is kept as a string.
			boolean isLong = false;
			try {
				valueHolder.setLong(Long.parseLong(value));
				isLong = true;
			} catch (NumberFormatException ignore) { }
			if (!isLong) {
				boolean isDouble = false;
				try {
					valueHolder.setDouble(Double.parseDouble(value));
					isDouble = true;
				} catch (NumberFormatException ignore) { }
				if (!isDouble) {
					valueHolder.setString(value);
				}
			}
	}

	protected Operand resolveExplicitPath(String operandLabelPath) throws NavigatorException {
	  //Explicit paths are not supported on the operand label path
		return null;
	}
	
	protected Operand resolveFullPath(String operandLabelPath) throws NavigatorException{
	  // Assumes a single root process; the map is flat, so the root is found as the process without a parent.
	  BPMObjectId rootProcessId = getRootProcessId();
	  Process rootProcess = null;
		rootProcess =  (Process)processMediationMap.get(rootProcessId);

		// Drops the first segment, which names the root process itself. For example
		// "/Root/Sub/amount" arrives as "Root/Sub/amount" and becomes "Sub/amount". With no "/"
		// left, indexOf gives -1 and the whole string is kept.
		int startPos = operandLabelPath.indexOf("/");
		operandLabelPath = operandLabelPath.substring(startPos+1);
		Operand foundOperand = null;
		
		//Separate the operand label string into path elements
		StringTokenizer strTok = new StringTokenizer(operandLabelPath,"/");
		
		String path = null; //acts as the key to search for the current activity
		Process currentProcess = rootProcess; // keeps track of the current process while walking the path
		// The last token is the operand label; all earlier tokens are subprocess labels walked in
		// order.
		int ancestorCount = strTok.countTokens();
		int pathTraversed = 0;
		
		while (strTok.hasMoreTokens()) {
		  path = (String)strTok.nextElement();
		  path = path.trim();
		  // StringTokenizer skips repeated separators, so only a blank segment such as " " reaches
		  // this check.
		  if (path.length() == 0) return null;
		   // Check if it has reached the base id part 
		  if (pathTraversed+1 == ancestorCount) {
		    //search operands directly within the current process
		    Set subOperands = currentProcess.getOperands();
		    Iterator subIter = subOperands.iterator();
		    while (subIter.hasNext()) {
		      BPMObjectId operandId = (BPMObjectId)subIter.next();
		      Operand tobeCheckedOperand = (Operand) processMediationMap.get(operandId);
		      if (tobeCheckedOperand != null && tobeCheckedOperand.getLabel().compareTo(path) == 0) {
		        foundOperand = tobeCheckedOperand;
		        // If the final process has no operand with that label, the loop ends and null is
		        // returned.
		        return foundOperand;
		      }
		    }
		  } else {  //Not yet at the the activity where the operand is direcly under.
		    ++pathTraversed;
		    
		    //Look at all the processes within the current process and step into the matching one
		    Process parentProcess = currentProcess;
		    Set subProcesses = currentProcess.getSubprocesses();
		    Iterator subIter = subProcesses.iterator();
		    while (subIter.hasNext()) {
				  BPMObjectId processId = (BPMObjectId)subIter.next();
				  Process tobeCheckedProcess = (Process)processMediationMap.get(processId);
				  if (tobeCheckedProcess != null && tobeCheckedProcess.getLabel().compareTo(path) == 0) {
				    // There is no break, so when several subprocesses share the label, the last
				    // one iterated wins.
				    currentProcess = tobeCheckedProcess;  
				  }
				}			
		    // This is an identity check: an unchanged reference means no child matched.
		    if (currentProcess == parentProcess) return null; // no subprocess has that label
		  }
		}
		
		return foundOperand;
	}
	
  private BPMObjectId getRootProcessId() {
  	Iterator iter = processMediationMap.keySet().iterator();
  	BPMObjectId pid;
  	while(iter.hasNext()) {
  		pid = (BPMObjectId) iter.next();
  		ProcessMediationObject pmo = (ProcessMediationObject) processMediationMap.get(pid);
  		if (pmo instanceof Process) {
  			if (((Process)pmo).getParent() == null)
  				return pid;
  		}
  	}

    return null;
  }
	
	protected Operand resolveImplicitPath(String operandLabelString) {
		// A bare label searches only the operands of each process from the start process up
		// through its parents.
		if (operandLabelString.indexOf("/") == -1) {
			return getOperandUsingLabelOnly(operandLabelString);
		}

		Process currentProcess = startProcess;
		Operand foundOperand = null;
		
		while (currentProcess != null) {			
			// For a path, each ancestor in turn is tried as the base, and the leading segments
			// name subprocesses beneath it.
			foundOperand = getOperandFromActivities(currentProcess, operandLabelString);
			if (foundOperand != null) {
				break;
			}
				
			BPMObjectId parentId = currentProcess.getParent();
			if (parentId != null) {
				// A parent id missing from the map yields null and ends the search.
				currentProcess = (Process)processMediationMap.get(parentId);
			} else {
				currentProcess = null;
			}
		}//Exit while (currentProcess != null)
	return foundOperand;
	}//Exit resolveImplicitPath method
		
	private Operand getOperandFromActivities(Process currentProcess, String operandLabelPath){
		int startPos = operandLabelPath.indexOf("/");
		Operand foundOperand = null;

		if (currentProcess!=null) {
			//implicit operand resolution
			//search for the operand in the current process. Direct child
			if(startPos == -1) { //no sub process
				Set operands = currentProcess.getOperands();
				
				Iterator iter = operands.iterator();
				while (iter.hasNext()) {
					BPMObjectId id = (BPMObjectId)iter.next();
					Operand op = (Operand)processMediationMap.get(id);
				
					if (op != null && op.getLabel().compareTo(operandLabelPath) == 0) {
						foundOperand = op;
						break;
					} 				
				}

			} else { //There are sub-processes
				String nextProcessLabel = operandLabelPath.substring(0,startPos);
				Set subProcesses = currentProcess.getSubprocesses();
				Iterator subIter = subProcesses.iterator();
				
				while (subIter.hasNext()) {
					BPMObjectId processId = (BPMObjectId)subIter.next();
					Process process = (Process)processMediationMap.get(processId);
					if (process != null && process.getLabel().compareTo(nextProcessLabel) == 0) {
						// Recurses on the remainder. Unlike resolveFullPath, the first subprocess
						// with a matching label is taken.
						foundOperand = getOperandFromActivities(process, operandLabelPath.substring(startPos+1));
						break;
					}
				}//Exit searching the current process (= currentProcess) 
			
			}
			
		}
		return foundOperand;
	}
	
	private Operand getOperandUsingLabelOnly(String operandLabelString) {
		Process currentProcess = startProcess;
		Operand foundOperand = null;
		boolean foundOperandYet = false;
		while(currentProcess != null && !foundOperandYet) {
			Set operands = currentProcess.getOperands();
			Iterator iter = operands.iterator();
			while (iter.hasNext() && !foundOperandYet) {
				BPMObjectId id = (BPMObjectId)iter.next();
				Operand op = (Operand)processMediationMap.get(id);
				if (op != null && op.getLabel().compareTo(operandLabelString) == 0) {
					foundOperand = op;
					foundOperandYet = true;
				} 				
			}
			//if not found, move to parent process and search again
			if (!foundOperandYet) {
				BPMObjectId parentId = currentProcess.getParent();
				if (parentId != null) {
					currentProcess = (Process)processMediationMap.get(parentId);
				} else {
					currentProcess = null;
				}
			}
		}
	return foundOperand;
	}
/**
 * Writes to standard output, not standard error.
 */
protected void error(String msg) {
		System.out.println(msg);
	}
}
