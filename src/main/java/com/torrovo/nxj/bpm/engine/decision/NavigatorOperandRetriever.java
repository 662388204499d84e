/*
 * Resolves an operand name against the process tree reachable through a NavigatorProxy and loads
 * the operand's value into a ValueHolder. A leading "/" means an absolute path from the root
 * process, and a leading "./" or "../" is passed on as an explicit relative path. Any other name
 * is searched for at successively higher ancestor levels. The operand's index value is stored as a
 * long if it parses as one, otherwise as a double, otherwise as a string. Lookup problems are
 * logged through the navigator, and an operand that cannot be found ends in an
 * EvaluationException.
 */
package com.torrovo.nxj.bpm.engine.decision;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.NavigatorException;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;

import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class NavigatorOperandRetriever implements OperandRetriever
{
	/**
	 * Must be set before retrieveOperand is called; every resolution path and the error logging
	 * use it.
	 */
	protected NavigatorProxy navigator;
	
	public void setNavigator(NavigatorProxy navP)
	{
		navigator = navP;
	}
	
	public void retrieveOperand( String operandName, ValueHolder val ) throws
		EvaluationException
	{
		Operand reval = null;
		try{
			if(operandName.startsWith("/"))
			{
				// A bare "/" names no process or operand, so it is rejected before any lookup.
				if(operandName.length() == 1)
					throw new EvaluationException("\"/\" is not a valid operand label path");
				// The operandName is an absolute label path
				reval = resolveFullPath(operandName.substring(1));
			}
			else if((operandName.startsWith("../")) ||
						(operandName.startsWith("./")))
			{
				// resolveExplicitPath prepends "./", so "../x" is looked up as "./../x".
				reval = resolveExplicitPath(operandName);
			}
			else
			{	
				try
				{
					// A BPMProxyException is only logged here and leaves reval null, so it still
					// ends in the not-found exception below.
					reval = resolveImplicitPath(operandName);
				}
				catch (BPMProxyException bpe)
				{
					String errorMsg = "Error occured while retrieving operand.";
					navigator.logError(errorMsg,bpe);
				}
			}
		}
		catch (NavigatorException ne)
		{
			// A NavigatorException from any branch is logged and also leaves reval null.
			error( "[NavigatorOperandRetriever.retrieveOperand] " +
						"Ther was an error while retrieving an operand, " +
						operandName);
		}
		
		// Every failed resolution reaches this point and is reported to the evaluator as an
		// EvaluationException.
		if(reval == null)
		{
			throw new EvaluationException( "Could not find operand \"" +
				operandName + "\"" );
		}
	
		if(reval == null)
			error("Could not find operand \"" + operandName+"\"");
		
		// A missing index value becomes the empty string, which fails both numeric parses and is
		// stored as a string.
		String value = reval.getIndexValue();
		if(value == null)
			value = "";
		boolean parsed = false;
		try
		{
			// The long parse is tried first so that "1" stays integral; "2.2" fails it and is
			// stored as a double, while "foo" fails both and is stored as a string.
			val.setLong( Long.parseLong( value ) );
			parsed = true;
		} catch ( NumberFormatException e)
		{
			// It's not a long.
		}
		if(!parsed )
		{
			try
			{
				val.setDouble( Double.parseDouble( value ) );
				parsed = true;
			} catch ( NumberFormatException e )
			{
				// It's not a double.
			}
			if(!parsed)
				val.setString (value );
		}
	}
	
	protected Operand resolveFullPath(String pathP)
		throws NavigatorException
	{
		BPMObjectId rootProcessId = navigator.getCurrentProcess().getRootProcess();
		Process rootProcess = null;
		try
		{
			rootProcess = (Process)navigator.get(rootProcessId);
		} catch(BPMProxyException bpe)
		{
			throw new NavigatorException("[NavigatorOperandRetriever.resolveFullPath] " +
					"There was a problem getting the root process.", bpe);
		}
		// The caller has already removed the leading "/", and this step drops the first segment
		// without comparing it to the root's label. For "/root/sub/op", pathP becomes "sub/op", so
		// "sub" selects a subprocess and "op" names the operand.
		int slashLocation = pathP.indexOf("/");
		pathP = pathP.substring(slashLocation+1);
		StringTokenizer strTok = new StringTokenizer(pathP,"/");
		
		int ancestorCount;
		String path = null;
		Process currentProcess = rootProcess;
		// The last segment is the operand label; each earlier segment descends one subprocess
		// level.
		ancestorCount = strTok.countTokens();
		int pathTraversed = 0;
		
		while(strTok.hasMoreTokens())
		{
			// Get token
			path = (String)strTok.nextElement();
			path = path.trim();
			// A whitespace-only segment makes the whole path unresolvable.
			if(path.length() == 0)
				return null;
			
			if(pathTraversed + 1 == ancestorCount)
			{
				//Operand
				Set operandIDs = currentProcess.getOperands();
				
				Iterator idIter = operandIDs.iterator();
				
				while(idIter.hasNext())
				{
					BPMObjectId nextId = (BPMObjectId)idIter.next();
					Operand nextOperand = null;
					try
					{
						// An id that fails to load is logged and skipped, and the search continues
						// with the next id.
						nextOperand = (Operand)navigator.get(nextId);
					} catch(BPMProxyException bpe)					{
						error("[NavigatorOperandRetriever.resolveFullPath] " +
								"There was a problem resolving an operand via the id, " +
								nextId);
					}
					if(nextOperand != null)
					{
						// The first operand whose label matches exactly is returned. If none
						// matches, the loop ends and null is returned.
						if(nextOperand.getLabel().compareTo(path) == 0)
						{
							return nextOperand;
						}
					}
				}
			}
			else 
			{
				//Subprocess
				pathTraversed ++;
				// The previous process is kept so that a level where no subprocess label matched
				// can be detected and reported as null. If several subprocesses share the label,
				// the last one iterated wins.
				Process parentProcess = currentProcess;
				Set subProcessIDs = currentProcess.getSubprocesses();
				Iterator spIDIter = subProcessIDs.iterator();
				while(spIDIter.hasNext())
				{
					BPMObjectId subProcId = (BPMObjectId)spIDIter.next();
					Process nextProcess = null;
					try
					{
						nextProcess = (Process)navigator.get(subProcId);
					}catch(BPMProxyException bpe)
					{
							error("[NavigatorOperandRetriever.resolveFullPath] " +
									"There was a problem resolving an operand via the id, " +
									subProcId);
					}
					if(nextProcess != null)
					{
						if(nextProcess.getLabel().compareTo(path) == 0)
						{
							currentProcess = nextProcess;
						}
					}
				}
				// no subprocess has that label
				if(currentProcess == parentProcess)
					return null;
			}
		}
		return null;
	}
	
	protected Operand resolveExplicitPath(String pathP)
		throws NavigatorException
	{	
		// For example, "../x" is passed to the navigator as "./../x".
		LabelPath opPath = navigator.getRelativeLabelPath("./" + pathP);
		Operand currentOperand = navigator.getOperand(opPath);
		return currentOperand;
	}
	
	protected Operand resolveImplicitPath(String pathP)
		throws BPMProxyException
	{
		// Begin with the current process
		Process curProcess = navigator.getCurrentProcess();
		
		/** The prefix to navigate upwards in the process tree; it is
			* prepended to the path passed to getRelativeLabelPath
			*/
		String prefix = "../";
		
		Operand reval = null;
		
		/**	Loop upwards through the process tree until either the operand is
			* found or there is no reachable parent Process.  Note that if
			* getOperand does not find the operand it will throw an exception.
			*/
		while(reval == null)
		{
			// Each round lengthens the prefix by one "../", so for "x" the tries are "../x", then
			// "../../x", and so on. The walk stops when curProcess has no parent; a process with
			// no parent therefore gets only one lookup.
			LabelPath opLabelPath = navigator.getRelativeLabelPath
				(prefix+pathP);
			try
			{
				// A NavigatorException means the operand is not at this level and the search moves
				// up.
				reval = navigator.getOperand(opLabelPath);
			} catch(NavigatorException ner)
			{
				reval = null;
			}
			if(reval != null)
				return reval;
			
			// Try next level of parent
			prefix += "../";
			BPMObjectId parentID = curProcess.getParent();
			if(parentID == null)
				break;
			try
			{
				// If a parent cannot be loaded, the failure is logged and the search gives up with
				// null.
				curProcess = (Process)navigator.get(parentID);
			} catch (Exception e)
			{
				error("Could not get process with ID " + parentID);
				return null;
			}
		}
		
		if(reval == null)
			error("Could not resolve label path for operand \"" + pathP + "\"");
		
		return reval;
	}
	
	/**
	 * Only logs the message; callers still decide whether to throw.
	 */
	protected void error(String s){
		navigator.logError(s);
	}
}
