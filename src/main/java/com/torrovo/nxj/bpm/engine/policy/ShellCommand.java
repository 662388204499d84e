/*
 * Runs an external command built from the "Command" script parameter with ${...} operand
 * references substituted. It stores the command's exit code, standard output and standard error in
 * three operands named by script parameters. If substitution fails or any of the three operands is
 * missing, run marks the current process with a _systemError status, writes the reason into the
 * return-code operand and returns without running anything. The command runs without a shell, one
 * argument per word, and is destroyed once started, whatever the outcome.
 */
package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Status;
import com.torrovo.nxj.bpm.util.OperandSubstitutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShellCommand implements PolicyAction {
    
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

	java.lang.Process cmd = null;
	try {
	    LabelPath sysResultPath = navigator.getRelativeLabelPath
						    (policy.getScriptParameter("Return Code"));
	    Operand sysResultOperand = navigator.getOperand(sysResultPath);

	    LabelPath sysOutPath = navigator.getRelativeLabelPath(policy.getScriptParameter("System Out Contents"));
	    Operand sysOutContents = navigator.getOperand(sysOutPath);
	    LabelPath sysErrPath  = navigator.getRelativeLabelPath(policy.getScriptParameter("System Err Contents"));
	    Operand sysErrContents = navigator.getOperand(sysErrPath);

	    OperandSubstitutor substitutor = new OperandSubstitutor(navigator,
								    policy.getScriptParameter("Command"));
	    // This first pass over the whole command only checks that every reference can be resolved;
	    // the arguments are substituted again word by word below.
	    boolean success = substitutor.replaceOperands();
	    if(success == false){
		navigator.addStatusToProcess(navigator.getCurrentProcess(), new Status("_systemError"));
		navigator.setOperandValue(sysResultPath, "Unable to substitute all operands: " + substitutor.getReplacedString());		
		return;
	    }
	    
	    // at this point, we should have all variables filled in, but we could still get a null for sysOut, sysErr, or sysResult
	    if ((sysResultOperand == null) || 
		(sysOutContents == null)   ||
		(sysErrContents == null))
	    {
		navigator.addStatusToProcess(navigator.getCurrentProcess(), new Status("_systemError"));
		navigator.setOperandValue(sysResultPath, "No operand defined for sysOut, sysErr, or sysResult");		
		return;
	    }

	    // each word of the command is one argument, with the operand values substituted into it
	    ArrayList args = new ArrayList();
	    // A word is a run of non-space characters in which a ${...} reference counts as one unit
	    // even if it holds spaces. So "cp ${In File} out" gives the words "cp", "${In File}" and
	    // "out", and a substituted value containing spaces stays a single argument.
	    Matcher words = Pattern.compile("(\\$\\{[^}]*\\}|\\S)+").matcher(policy.getScriptParameter("Command"));
	    while (words.find()) {
		substitutor.setContents(words.group());
		substitutor.replaceOperands();
		args.add(substitutor.getReplacedString());
	    }
	    // The array form of exec passes each argument straight to the program, so shell syntax
	    // such as pipes or redirection is not interpreted.
	    cmd = java.lang.Runtime.getRuntime().exec((String[]) args.toArray(new String[0]));

	    // read both streams while the command runs, so that it never blocks on a full pipe
	    FutureTask<byte[]> sysErrData = new FutureTask<byte[]>(cmd.getErrorStream()::readAllBytes);
	    new Thread(sysErrData).start();
	    byte[] sysOutData = cmd.getInputStream().readAllBytes();

	    // block until the process exits
	    int result =cmd.waitFor();	    
	    HashSet updatedItems = new HashSet();

	    // Write the result to the Return Code;
	    sysResultOperand.setIndexValue(result + "");
	    updatedItems.add(sysResultOperand);
	    // get blocks until the reader thread has drained standard error. Both byte arrays are
	    // decoded with the platform default charset.
	    sysErrContents.setIndexValue(new String(sysErrData.get()));
	    updatedItems.add(sysErrContents);

	    sysOutContents.setIndexValue(new String(sysOutData));
	    updatedItems.add(sysOutContents);

	    navigator.setObjects(updatedItems);
	    
	} catch (Exception err) {
	    throw new PolicyExecutionException("Could not execute shell command.", err);
	} finally {
	    if (cmd != null) {
		cmd.destroy(); // closes the command's streams
	    }
	}
	return;
    }
}
