/*
 * Inherits DefaultAuditStorage behaviour but names the role column engine_role.
 */
package com.torrovo.nxj.bpm.audit;

public class SybaseAuditStorage extends DefaultAuditStorage {
	
	
	
	 protected String getRoleColumnName() {
	 	
	 	return "engine_role";
	 	
	 }

}
