package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessChange;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessChangeCondition;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessCondition;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessConditionConjunction;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessHasStatusCondition;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessStateChange;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessStatusAddition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * CreateApprovalInstances
 * 
 * Creates one instance of the approval activity per name in the ACL Names operand,
 * gives each instance an ACL entry for one of the names, and adds change conditions
 * so the parent completes when all instances are approved or one is denied.
 * The approval activity, the statuses and the ACL Names operand are specified using 
 * labels relative to the navigator's process.
 * 
 * Parameters and their meaning:
 * Approval Activity | Label of activity to instantiate
 * Denied Status | Label of denied status
 * Approved Status | Label of approved status
 * ACL Names | Operand with a comma-separated list of user names
 * ACL Type | Integer ACE type applied to the names
 * ACL Role | Role that will be applied to users or groups in this policy
 */
public class CreateApprovalInstances implements PolicyAction {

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
	 * N names give N instances: N-1 clones labelled label-1 to label-(N-1), and the original
	 * relabelled label-N. Each instance moves to state 3 on either status. Any denial moves the
	 * parent to state 3 and adds the denied status to it; the parent gets the approved status only
	 * when every instance is approved. Finally the navigator's own process is stopped.
	 */
	public void run() {

		if (this.navigator == null) {
			throw new PolicyExecutionException("NavigatorProxy was null");
		}	        

		// These parameters are read outside the try. "ACL Type" is parsed with Integer.parseInt
		// inside it, so a non-numeric value fails with NumberFormatException, which the catch
		// wraps.
		String executeActivityParameter = policy.getScriptParameter("Approval Activity");
		String doneStatusParameter = policy.getScriptParameter("Approved Status");
		String problemStatusParameter = policy.getScriptParameter("Denied Status");
		String aclNamesOperandParameter = policy.getScriptParameter("ACL Names");
		String aclTypeParameter = policy.getScriptParameter("ACL Type");
		String aclRoleParameter = policy.getScriptParameter("ACL Role");
		
		try{
			// Get the comma separated names of users in the aclName operand
			LabelPath aclNamesOperandLabelPath = navigator.getRelativeLabelPath(aclNamesOperandParameter);
			Operand aclNamesOperand = navigator.getOperand(aclNamesOperandLabelPath);
			if(aclNamesOperand == null){
				throw new PolicyExecutionException(
						new StringBuffer().
						append("Could not find operand '").
						append(aclNamesOperandLabelPath).
						append("'").
						toString()
				);
			}
			String aclNamesString = aclNamesOperand.getIndexValue();
			// Null and empty are rejected separately. A value of only commas still passes, yields
			// zero names, and then fails at the index for the last name, which the catch wraps.
			if(aclNamesString == null){
				throw new PolicyExecutionException(
						new StringBuffer().
						append("No value for operand '").
						append(aclNamesOperandLabelPath).
						append("'").
						toString()
				);
			}
			if(aclNamesString.equals("")){
				throw new PolicyExecutionException(
						new StringBuffer().
						append("Empty value for operand '").
						append(aclNamesOperandLabelPath).
						append("'").
						toString()
				);
			}
			// StringTokenizer skips empty tokens, so "a,,b" gives two names. Each name is trimmed,
			// so "a, b" gives "a" and "b", and a whitespace-only token becomes "".
			StringTokenizer st = new StringTokenizer(aclNamesString,",");
			int instanceCount = st.countTokens();
			String[] aclNames = new String[instanceCount];
			for(int i=0;i < instanceCount;i++){
				aclNames[i] = st.nextToken().trim();
			}
			
			// Parse into int the ACL type parameter
			int aclType = Integer.parseInt(aclTypeParameter);
			
			// Get the execute activity
			LabelPath executeLabelPath = navigator.getRelativeLabelPath(executeActivityParameter);
			Process execute = navigator.getProcess(executeLabelPath);
			BPMObjectId executeID = new BPMObjectId(execute.getId());					
			
			// Get the done status, problem status, and parent process
			LabelPath doneLabelPath = navigator.getRelativeLabelPath(doneStatusParameter);
			// Each status is resolved to an id once, and the same id is reused in every condition
			// below.
			BPMObjectId doneID = new BPMObjectId(navigator.getStatus(doneLabelPath).getId());
			LabelPath problemLabelPath = navigator.getRelativeLabelPath(problemStatusParameter);
			BPMObjectId problemID = new BPMObjectId(navigator.getStatus(problemLabelPath).getId());			
			// Clones are attached to the parent of the navigator's own process, not to a parent
			// looked up from the approval activity.
			LabelPath parentLabelPath = navigator.getRelativeLabelPath("..");
			Process parent = navigator.getProcess(parentLabelPath);
			
			// If the activity to instantiate by label has a path in its label, strip all but the last part off
			String executeLabel = executeActivityParameter;
			// For example, "sub/Approve" becomes "Approve"; a label without a slash is used
			// unchanged.
			int lastSlash = executeActivityParameter.lastIndexOf('/');
			if(lastSlash != -1){
				executeLabel = executeActivityParameter.substring(lastSlash + 1);
			}
			
			// From i = 1 to i = instanceCount - 1, create instances of action and 
			// assign new labels of the form action's label - i, 
			// also keep a list of the instances created
			Set updatedObjects = new HashSet();
			List clones = new ArrayList();
			ACL acl = null;
			// With names a, b, c and label Approve: Approve-1 gets a and Approve-2 gets b here,
			// and the original becomes Approve-3 with c. A single name makes no clones and only
			// relabels the original as Approve-1.
			for(int i=1; i < instanceCount;i++){
				BPMObjectId cloneID = navigator.cloneInstance(executeID, 
						new StringBuffer().append(executeLabel).append("-").append(i).toString());
				
				// Get handle onto the process that was cloned.
				Process clone = (Process) navigator.get(cloneID);
				
				// Get the ACL of the cloned process and add set entry to approve
				acl = clone.getACL();
				// Clone i takes the name at index i-1, leaving the last name for the original.
				acl.add(new ACE(aclType, aclNames[i-1], aclRoleParameter));
				
				// Add instance to list of clones
				clones.add(clone);
				
				// Add instance as a child of parent of the instantiated process
				parent.addSubprocess(cloneID);
			}
			
			// Now, relabel the original process as the last instance and give it
			// the ACE for the last name.
			execute.setLabel(
					new StringBuffer().
					append(executeLabel).
					append("-").
					append(instanceCount).
					toString()
			);
			// The original gets its entry only after the loop, so the last name always goes with
			// the highest label number.
			acl = execute.getACL();
			acl.add(new ACE(aclType, aclNames[instanceCount -1], aclRoleParameter));
			
			// Add the original to clones
			clones.add(execute);
			
			// For each clone, add change conditions
			Set doneConditions = new HashSet();
			Iterator cloneIter = clones.iterator();
			while(cloneIter.hasNext()){
				Process clone = (Process) cloneIter.next();
				BPMObjectId cloneID = new BPMObjectId(clone.getId());
					
				// On the clone, when it achieves done status, change its own state
				ProcessCondition condition = new ProcessHasStatusCondition(cloneID, doneID);
				// Each instance changes its own state on either outcome, so approving or denying
				// both end it.
				ProcessChange change = new ProcessStateChange(3);
				ProcessChangeCondition changeCondition = new ProcessChangeCondition(condition,change);
				clone.addChangeCondition(changeCondition);
				
				// On the clone, when it has achieved problem status, change its own state
				condition = new ProcessHasStatusCondition(cloneID,problemID);
				change = new ProcessStateChange(3);
				changeCondition = new ProcessChangeCondition(condition,change);
				clone.addChangeCondition(changeCondition);
				
				// Collect the done condition of each clone for the parent
				doneConditions.add(new ProcessHasStatusCondition(cloneID, doneID));
		
				// On the parent, when a clone has achieved problem status, change the parent's state
				condition = new ProcessHasStatusCondition(cloneID,problemID);
				// Any single instance reaching the denied status triggers this, without waiting
				// for the others.
				change = new ProcessStateChange(3);
				changeCondition = new ProcessChangeCondition(condition,change);
				parent.addChangeCondition(changeCondition);
	
				// On the parent, when a clone has achieved problem status, record the 
				// problem status in the parent
				condition = new ProcessHasStatusCondition(cloneID,problemID);
				// This is a separate condition on the same denial, so the parent receives the
				// denied status as well as the state change.
				change = new ProcessStatusAddition(problemID);
				changeCondition = new ProcessChangeCondition(condition,change);
				parent.addChangeCondition(changeCondition);
				
				// Mark this clone as being updated
				updatedObjects.add(clone);
			}
			
			// On the parent, when all clones have achieved done status, change the parent's state
			ProcessCondition condition = new ProcessConditionConjunction(doneConditions);
			ProcessChange change = new ProcessStateChange(3);
			ProcessChangeCondition changeCondition = new ProcessChangeCondition(condition,change);
			parent.addChangeCondition(changeCondition);

			// On the parent, record that all clones have achieved done status
			// by recording the status in itself
			condition = new ProcessConditionConjunction(doneConditions);
			change = new ProcessStatusAddition(doneID);
			changeCondition = new ProcessChangeCondition(condition,change);
			parent.addChangeCondition(changeCondition);

			// Set the parent to be saved in bulk at the end of this policy.
			updatedObjects.add(parent);

			// Save all instances, the original, and the parent
			navigator.setObjects(updatedObjects);
			
			// Brute force way to stop this process 
			LabelPath selfPath = navigator.getRelativeLabelPath(".");
			// This runs only after the clones, the original and the parent have been handed to the
			// navigator.
			navigator.stopProcess(selfPath);

        } catch (Exception e) {
			// Every failure above, including the PolicyExecutionExceptions thrown inside the try,
			// is rewrapped here with this message.
			throw new PolicyExecutionException("Could not configure and start activities",e);
        }

    }

}
