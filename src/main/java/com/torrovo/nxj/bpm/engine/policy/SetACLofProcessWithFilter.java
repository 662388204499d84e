/*
 * Adds access entries to a process's access list from policy script parameters and writes the list
 * back through the navigator. run takes the target process from the "Process" parameter, then
 * reads a role, a numeric type, a principal value and a filter name and value. It builds one ACE
 * per semicolon-separated value and adds it unless the list already holds an equal entry. Any
 * failure inside the try, such as a missing policy or process, is rethrown as a policy execution
 * error.
 */
package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;

public class SetACLofProcessWithFilter implements PolicyAction {
    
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

        // Checked before the try, so this error is thrown as is rather than wrapped in the
        // add-actor error.
        if(navigator == null){
	    throw new PolicyExecutionException ("NavigatorProxy was null");
	}

	try {   
	    // get current Process : this should be the Process AAP. 
	    LabelPath processLabelPath = navigator.getParameterAsLabelPath("Process");

	    Process process = navigator.getProcess(processLabelPath);
        ACL  acl = process.getACL();            // existing ACL

        String role = policy.getScriptParameter("Role");
        String typeStr = policy.getScriptParameter("Type"); 

        String value = policy.getScriptParameter("Operand Value");

        // An empty or absent "Operand Value" falls back to the literal. Otherwise it is read as a
        // relative label path and replaced by that operand's index value. If both are absent,
        // value stays null and no entry is added.
        if(value==null||value.length()==0){
            value = policy.getScriptParameter("Literal Value");

        }else{
            String operand = value;
            LabelPath path = navigator.getRelativeLabelPath(operand);
            value = navigator.getOperand(path).getIndexValue();
        }
        String filterName = policy.getScriptParameter("FilterName");
        String filterValue = policy.getScriptParameter("Filter Operand Value");
        
        // The filter value is resolved the same way: the literal when the operand parameter is
        // empty, otherwise the index value of the operand it points to.
        if(filterValue==null||filterValue.length()==0){
            filterValue = policy.getScriptParameter("Filter Literal Value");

        }else{
            String operand2 = filterValue;
            LabelPath path2 = navigator.getRelativeLabelPath(operand2);
            filterValue = navigator.getOperand(path2).getIndexValue();
        }
        
        
        ACE newACE;
        
	// fall back to type 3 when no valid type is given
        int type;
        try {
            type = Integer.parseInt(typeStr);
        } catch (NumberFormatException e) {
            type = 3;
        }
        if(value != null){
            // Each piece becomes its own entry with the same type, role and filter, so "a;b" gives
            // two ACEs. split drops trailing empty pieces, so "a;" gives one.
            String[] values = value.split(";");
		    for(int idx = 0;idx<values.length;idx++){
		    	newACE = new ACE(type, values[idx], role, filterName, filterValue);                
                // Skipping entries that are already present keeps the list free of duplicates when
                // the policy runs again.
                if (!acl.hasACE(newACE)) {
                   acl.add(newACE);
                }
            }
            
        }

	    // pluck out the ACEs from the policy and merge them into one. 
        navigator.setACLOnObject(processLabelPath, acl, process.getClass());
        
	} catch (Exception err) {
	    throw new PolicyExecutionException("Could not add actor to process",err);
	}

	return;
    }
}
