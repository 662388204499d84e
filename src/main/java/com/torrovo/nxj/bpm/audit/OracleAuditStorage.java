/*
 * Oracle audit storage that, like its DB2 counterpart, resolves and instantiates a ClobUtils class
 * when constructed and fails with AuditException on any configuration problem. insertOperand runs
 * two statements on the caller's connection in a fixed order. The INSERT must create the row and
 * its empty clob before the SELECT can lock that row and hand the clob to clobUtils. Both steps
 * share one stmt variable, which is closed and cleared between them.
 */
package com.torrovo.nxj.bpm.audit;

import com.torrovo.nxj.bpm.audit.storage.ClobUtils;
import com.torrovo.nxj.bpm.engine.BPMProperties;
import com.torrovo.nxj.bpm.engine.storage.StorageException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * <pre>
 * This class relies on the audit.clobUtils property in AuditTrail.properties
 * setting to indicate the ClobUtils implementation to use when writing
 * large operand values.  The default is com.torrovo.nxj.bpm.audit.storage.OracleClobUtils.
 * </pre>
 *
 */
public class OracleAuditStorage extends CommonAuditStorage implements AuditStorage {

	protected ClobUtils clobUtils;
	
	public OracleAuditStorage() throws AuditException {
		super();


		Properties p = BPMProperties.getProperties("AuditTrail.properties");
		
		// A missing or empty AuditTrail.properties aborts construction before any class is loaded.
		if (p == null || p.size() == 0) {
			throw new AuditException("AuditTrail.properties was not found or malformatted.");			
		}
		
		String className = p.getProperty("audit.clobUtils");
		if (className == null) {
			className = "com.torrovo.nxj.bpm.audit.storage.OracleClobUtils";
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
			o = theClass.newInstance();
		}
		catch (Exception e) {
			throw new AuditException("could not instantiate class: "+className+" "+e.getMessage());
		}
		if (o == null) {
			throw new AuditException("Attempt to create instance of clob util class '"+className+"' returned null.");
		}
		// The interface is checked first so that a wrong class name gives a named error instead of
		// a ClassCastException.
		if (!( o instanceof ClobUtils)) {
			throw new AuditException(className+" does not implement "+ClobUtils.class.getName());			
		}
		
		clobUtils = (ClobUtils)o;

	}
	
	

	/** 
	 * Inserts the operand row with an empty clob, then selects the clob
	 * FOR UPDATE and writes the large value into it through the ClobUtils.
	 */	
	public void insertOperand(String table, String act_id, String operandId, String label, 
			String value, String indexValue, Connection conn) throws AuditException {
		PreparedStatement stmt = null;
		String update = null;
		try {

			// Only four placeholders are bound here because value is written later, so indexValue
			// takes position 4, not 5.
			update = "INSERT INTO "+table+" (idx, operand_id, operand_label, large_value, index_value) "+
			" VALUES(?, ?, ?, empty_clob(), ?)";
			
			try {
				stmt = conn.prepareStatement(update);
	
				int columnNumber = 1;
				stmt.setString(columnNumber++, act_id);
				stmt.setString(columnNumber++, operandId);
				stmt.setString(columnNumber++, label);
				stmt.setString(columnNumber++, indexValue);
	
				int rows = stmt.executeUpdate();
				if (rows == 0) {
					throw new AuditException("0 rows were added while inserting operandValue : "+operandId);
				}			
			}
			finally {
				// Clearing stmt after closing lets the second step reuse the variable, and close
				// errors are swallowed so they cannot hide the insert outcome.
				if (stmt != null) {
					try {
						stmt.close();
						stmt = null;
					}
					catch (Exception ignore) {
						
					}
				}
			}

			Object clob = null;			
			// Rows are matched on idx (act_id) and operand_id, and FOR UPDATE locks the row so the
			// clob locator can be written within the caller's transaction.
			update = "SELECT large_value FROM "+table+" WHERE idx=? AND operand_id=? FOR UPDATE";
			try {
				stmt = conn.prepareStatement(update);
				stmt.setString(1, act_id);
				stmt.setString(2, operandId);
				ResultSet result = stmt.executeQuery();
				// Only the first returned row is read; with no row, clob stays null when passed to
				// writeToClob.
				if (result.next()) {
					clob = result.getObject("large_value");
				}

				clobUtils.writeToClob(clob, value);
			}
			finally {
				if (stmt != null) {
					try {
						stmt.close();
						stmt = null;
					}
					catch (Exception ignore) {
						
					}
				}
			}
		}
		catch (SQLException sqle) {
			throw new AuditException("Error occurred while inserting operandValue "+sqle.getMessage());
		}
		catch (StorageException ste) {
			// StorageException comes from writeToClob and is wrapped like SQL errors, so callers
			// see only AuditException.
			throw new AuditException("Error occurred while inserting operandValue "+ste.getMessage());			
		}
		finally {
			// stmt is still set here only when an inner close threw before the assignment to null
			// ran, so this retries the close through the inherited helper.
			if (stmt != null) {
				closePreparedStatement(stmt);
			}
		}
	}


}
