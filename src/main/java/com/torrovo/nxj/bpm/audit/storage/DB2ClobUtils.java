package com.torrovo.nxj.bpm.audit.storage;

import com.torrovo.nxj.bpm.engine.storage.StorageException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Reads through the generic java.sql.Clob API. Writing is left to the insert statement, so
 * writeToClob only checks the type.
 */
public class DB2ClobUtils implements ClobUtils {

	public DB2ClobUtils() {}
	

	/**
	 * checks that the given object is a Clob.  Nothing is written; the value
	 * is expected to be set directly on the insert statement.
	 * 
	 * @param clobObject the Clob object
	 * @param value the String value
	 * @throws StorageException thrown when the object is not a Clob
	 */
	public void writeToClob(Object clobObject, String value) throws StorageException {

		if (!(clobObject instanceof Clob)) {
			throw new StorageException("Invalid Clob object provided: "+clobObject.getClass().getName());
		}
	}
	
	
	/**
	 * 
	 * helper that wraps a String in a Reader.
	 * 
	 * @param value 
	 * @return Reader 
	 */
	public static Reader getCharStream(String value) {
		
		return new StringReader(value);
		
	}

	/**
	 * retrieves a String from a Clob object.  
	 * 
	 * @param clobObject the Clob object to retrieve from 
	 * @return String returned
	 * @throws StorageException thrown when an error occurs
	 */
	public String readFromClob(Object clobObject) throws StorageException {
		if (!(clobObject instanceof Clob)) {
			throw new StorageException("Invalid Clob object provided: "+clobObject.getClass().getName());
		}

		
		Clob clob = (Clob)clobObject;
		
		StringBuffer buf = new StringBuffer();
        // Try-with-resources closes the reader even when a read fails. Errors from getting the
        // stream or from reading become StorageException.
        try (BufferedReader reader = new BufferedReader(clob.getCharacterStream())) {

			char[] chars = new char[8192];
			int bytesRead = reader.read(chars,0,8192);
			while (bytesRead != -1) {
				// Only the chars filled by this read are appended, so a last read of 100 chars
				// adds 100, not the stale tail of the buffer.
				buf.append(new String(chars,0,bytesRead));
				
				bytesRead = reader.read(chars,0,8192);
			}
		}
		catch (SQLException sqle) {
			throw new StorageException("Error Reading from Clob",sqle);
		}
		catch (IOException ioe) {
			throw new StorageException("Error Reading from Clob",ioe);			
		}

		return buf.toString();		
	}
	
	
	public java.sql.Clob getNewClob(String text, String className) throws StorageException {
		
		
		//->instantiate an instance of className
		Class theClass = null;
		Object o = null;
		
		try {
			theClass = Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw new StorageException("Clob  class '"+className+"' could not be found.  Check to see that it is in the classpath.");			
		}

		try {
			// This needs an accessible no-arg constructor. Any failure is wrapped in
			// StorageException.
			o = theClass.newInstance();
		}
		catch (Exception e) {
			throw new StorageException("could not instantiate class: "+className,e);
		}
		if (o == null) {
			throw new StorageException("Attempt to create instance of clob util class '"+className+"' returned null.");
		}
		// The type is checked before the cast, so a wrong class yields StorageException rather
		// than ClassCastException.
		if (!( o instanceof Clob)) {
			throw new StorageException(className+" does not implement "+Clob.class.getName());			
		}
		
		return (Clob)o;
	}	

}
