package com.torrovo.nxj.bpm.audit;

import com.torrovo.nxj.bpm.engine.BPMProperties;

import java.util.Properties;

/**
 * 
 * Helper class to encapsulate the retrieval of the
 * AuditStorage from AuditTrail.properties
 * 
 *
 */
public class AuditStorageFactory {


	/**
	 * gets an instance of AuditStorage from AuditTrail.properties
	 * 
	 * @return AuditStorage
	 * @throws Exception if retrieval fails due to exceptional circumstances
	 */
	public static AuditStorage getAuditStorage() throws Exception {

		Properties p = BPMProperties.getProperties("AuditTrail.properties");

		if (p == null || p.size() == 0) {
			throw new Exception("AuditTrail.properties was not found or malformatted.");			
		}

		String className = p.getProperty("audit.storage.class");
		if (className == null) {
			className = "com.torrovo.nxj.bpm.audit.DefaultAuditStorage";
		}
		Class theClass = null;
		Object o = null;

		try {
			theClass = Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw new Exception("Audit Storage class '"+className+"' could not be found.  Check to see that it is in the classpath.");			
		}

		try {
			o = theClass.newInstance();
		}
		catch (Exception e) {
			throw new Exception("could not instantiate class: "+className+" "+e.getMessage());
		}
		if (o == null) {
			throw new Exception("Attempt to create instance of audit storage class '"+className+"' returned null.");
		}
		if (!( o instanceof AuditStorage)) {
			throw new Exception(className+" does not implement "+AuditStorage.class.getName());			
		}
		return (AuditStorage)o;
	}

}
