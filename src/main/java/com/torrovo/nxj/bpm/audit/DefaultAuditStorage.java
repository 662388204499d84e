package com.torrovo.nxj.bpm.audit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 
 * This class acts as a generic default implementation of AuditStorage 
 * that works with generic SQL.
 *
 * Operands are inserted into a table with the columns
 * idx, operand_id, operand_label, large_value and index_value.
 *
 */
public class DefaultAuditStorage extends CommonAuditStorage {

	
	
	/**
	 * default insert operand capability .  This insert does not need any special processing
	 */
	public void insertOperand(String table, String act_id, String operandId, String label, 
			String value, String indexValue, Connection conn) throws AuditException {
		
		String update = null;		
		PreparedStatement stmt = null;
		try {

			update = "INSERT INTO "+table+" (idx, operand_id, operand_label, large_value, index_value) "+
			" VALUES(?, ?, ?, ?, ?)";

			stmt = conn.prepareStatement(update);

			int columnNumber = 1;
			stmt.setString(columnNumber++, act_id);
			stmt.setString(columnNumber++, operandId);
			stmt.setString(columnNumber++, label);
			stmt.setString(columnNumber++, value);			
			stmt.setString(columnNumber++, indexValue);

			int rows = stmt.executeUpdate();
			if (rows == 0) {
				throw new AuditException("0 rows were added while inserting operandValue : "+operandId);
			}			
		}
		catch (SQLException sqle) {
			throw new AuditException("Error occurred while inserting operandValue "+sqle.getMessage());
		}
		finally {
			closePreparedStatement(stmt);
		}
	}


}
