/*
 * DB2 audit storage whose constructor loads a ClobUtils implementation named in
 * AuditTrail.properties and keeps it in clobUtils. Its insertOperand writes one operand row in a
 * single INSERT, binding the large value directly as a string parameter.
 */
package com.torrovo.nxj.bpm.audit;

import com.torrovo.nxj.bpm.audit.storage.ClobUtils;
import com.torrovo.nxj.bpm.engine.BPMProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

public class DB2AuditStorage extends CommonAuditStorage implements AuditStorage {

	protected ClobUtils clobUtils;

	public DB2AuditStorage()  throws AuditException {
		super();


		// A null or empty property set stops construction with an AuditException, so no instance
		// exists without configuration.
		Properties p = BPMProperties.getProperties("AuditTrail.properties");
		
		if (p == null || p.size() == 0) {
			throw new AuditException("AuditTrail.properties was not found or malformatted.");			
		}
		
		String className = p.getProperty("audit.clobUtils");
		// When audit.clobUtils is absent, the DB2ClobUtils class is used.
		if (className == null) {
			className = "com.torrovo.nxj.bpm.audit.storage.DB2ClobUtils";
		}
		Class theClass = null;
		Object o = null;
		
		try {
			theClass = Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw new AuditException("Clob util class '"+className+"' could not be found.  Check to see that it is in the classpath.");			
		}

		try {
			// This needs an accessible no-argument constructor; any failure is wrapped with the
			// class name and the cause's message.
			o = theClass.newInstance();
		}
		catch (Exception e) {
			throw new AuditException("could not instantiate class: "+className+" "+e.getMessage());
		}
		if (o == null) {
			throw new AuditException("Attempt to create instance of clob util class '"+className+"' returned null.");
		}
		// The type is checked before the cast, so a misconfigured class yields a descriptive
		// AuditException instead of a ClassCastException.
		if (!( o instanceof ClobUtils)) {
			throw new AuditException(className+" does not implement "+ClobUtils.class.getName());			
		}
		
		clobUtils = (ClobUtils)o;

	}


	public void insertOperand(String table, String act_id, String operandId, String label, 
			String value, String indexValue, Connection conn) throws AuditException {
		
		String update = null;		
		PreparedStatement stmt = null;
		try {

			// The table name is concatenated rather than bound, and act_id fills the idx column.
			update = "INSERT INTO "+table+" (idx, operand_id, operand_label, large_value, index_value) "+
			" VALUES(?, ?, ?, ?, ?)";

			stmt = conn.prepareStatement(update);

			// Each setString advances columnNumber, so the calls must follow the column list:
			// act_id is 1, operandId 2, label 3, value 4 and indexValue 5.
			int columnNumber = 1;
			stmt.setString(columnNumber++, act_id);
			stmt.setString(columnNumber++, operandId);
			stmt.setString(columnNumber++, label);
			stmt.setString(columnNumber++, value);			
			stmt.setString(columnNumber++, indexValue);

			int rows = stmt.executeUpdate();
			// An insert that affects no rows is reported as an error rather than ignored.
			if (rows == 0) {
				throw new AuditException("0 rows were added while inserting operandValue : "+operandId);
			}			
		}
		catch (SQLException sqle) {
			throw new AuditException("Error occurred while inserting operandValue : "+operandId+" : "+sqle.getMessage());
		}
		finally {
			closePreparedStatement(stmt);
		}
	}

}
