package com.torrovo.nxj.bpm.audit.storage;

import com.torrovo.nxj.bpm.engine.storage.StorageException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import oracle.sql.CLOB;

public class OracleClobUtils implements ClobUtils {

	/**
	 * writes a String to an existing Clob object.  Please note that the calling program
	 * should have already inserted an empty Clob and selected it for update
	 * before calling this method.
	 * 
	 * @param clobObject the Clob object to write to
	 * @param value the String value to be written to the Clob
	 * @throws StorageException thrown when an error occurs
	 */
	public void writeToClob(Object clobObject, String value) throws StorageException {

		// This requires the Oracle driver's CLOB type. A java.sql.Clob from another driver is
		// rejected.
		if (!(clobObject instanceof CLOB)) {
			throw new StorageException("Invalid Clob object provided: "+clobObject.getClass().getName());
		}
		
		CLOB clob = (CLOB)clobObject;

		// The writer is flushed and then closed by try-with-resources, even if writing fails.
		try (Writer pw = clob.getCharacterOutputStream()) {
			// A null value writes nothing and leaves the Clob as the caller inserted it.
			if (value != null) {
				pw.write(value.toCharArray());
			}
			pw.flush();
			
		}
		catch(SQLException sqle) {
			throw new StorageException("Error occurred writing to clob",sqle);			
		}
		catch(IOException ioe) {
			throw new StorageException("Error occurred writing to clob",ioe);			
		}

	}


	/**
	 * retrieves a String from a Clob object.  
	 * 
	 * @param clobObject the Clob object to retrieve from 
	 * @return String returned
	 * @throws StorageException thrown when an error occurs
	 */
	public String readFromClob(Object clobObject) throws StorageException {
		if (!(clobObject instanceof CLOB)) {
			throw new StorageException("Invalid Clob object provided: "+clobObject.getClass().getName());
		}

		
		CLOB clob = (CLOB)clobObject;
		
		StringBuffer buf = new StringBuffer();
        try (BufferedReader reader = new BufferedReader(clob.getCharacterStream())) {

			char[] chars = new char[8192];
			int bytesRead = reader.read(chars,0,8192);
			while (bytesRead != -1) {
				// Only the chars from this read are appended. An empty Clob returns an empty
				// string.
				buf.append(new String(chars,0,bytesRead));
				
				bytesRead = reader.read(chars,0,8192);
			}
		}
		catch (SQLException sqle) {
			throw new StorageException("Error Reading from clob",sqle);
		}
		catch (IOException ioe) {
			throw new StorageException("Error Reading from clob",ioe);			
		}

		return buf.toString();		
	}
	
	
}
