/*
 * Declares the store behind the audit policy actions, with one add method for each kind of entry:
 * process started or stopped, status added or removed, policy executed, operand updated and ACL
 * updated. Each add method may throw any Exception, which the actions shown catch and log.
 */
package com.torrovo.nxj.bpm.audit;

import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.engine.processMediation.Status;

import java.sql.Connection;

public interface AuditStorage
{
	public void addProcessStarted(String user, com.torrovo.nxj.bpm.engine.processMediation.Process process, BPMObjects objects) throws Exception;
	
	public void addProcessStopped(String user, com.torrovo.nxj.bpm.engine.processMediation.Process process, BPMObjects objects) throws Exception;
	
	/**
	 * objects may be null: the status actions pass null because they fetch the process and status
	 * without running a query.
	 */
	public void addStatusAdded(String user, com.torrovo.nxj.bpm.engine.processMediation.Process process, Status status, BPMObjects objects) throws Exception;
	
	public void addStatusRemoved(String user, com.torrovo.nxj.bpm.engine.processMediation.Process process, Status status, BPMObjects objects) throws Exception;
	
	public void addPolicyExecuted(String policyId, String policyLabel) throws Exception;
	
	public void addOperandUpdated(String user, String operandId, String operandLabel, String largeValue, String indexValue) throws Exception;
	
	public void addAclUpdated(String user, String objectId, ACL newAcl) throws Exception;
	
	/**
	 * Unlike the add methods, it takes the target table and a JDBC Connection from the caller and
	 * signals failure with AuditException.
	 */
	void insertOperand(String table,
			String idx,
			String operandId,
			String operandLabel,
			String largeValue,
			String indexValue,
			Connection connection	) throws AuditException;
}
