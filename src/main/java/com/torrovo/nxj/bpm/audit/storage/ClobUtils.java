package com.torrovo.nxj.bpm.audit.storage;

import com.torrovo.nxj.bpm.engine.storage.StorageException;

/**
 * 
 * util class that provides operations against a Clob.  Each
 * ClobUtils implementation is tied to a specific Clob implementation (Oracle, DB2, etc.)
 * based on the ClobUtils class set in AuditTrail.properties
 * 
 *
 */
public interface ClobUtils {

	
	/**
	 * writes a String to an existing Clob object.  Please note that the calling program
	 * should have already inserted an empty Clob and selected it for update
	 * before calling this method.
	 * 
	 * @param object the Clob object to write to
	 * @param value the String value to be written to the Clob
	 * @throws StorageException thrown when an error occurs
	 */
	public void writeToClob(Object object, String value) throws StorageException;


	/**
	 * retrieves a String from a Clob object.  
	 * 
	 * @param object the Clob object to retrieve from 
	 * @return String returned
	 * @throws StorageException thrown when an error occurs
	 */
	public String readFromClob(Object object) throws StorageException;
	
}
