/*
 * Records business-process audit events in a relational database reached through a JNDI-located
 * DataSource, with one transaction per event. Each public add method checks its arguments, opens
 * an AuditTransaction, writes a parent row with insertEvent, then writes detail rows keyed by the
 * id that insertEvent returns, and finally commits or rolls back. The constructor reads connection
 * and transaction settings from AuditTrail.properties into static fields that every instance and
 * every AuditTransaction shares. Subclasses supply insertOperand, the only abstract step, which
 * writes operand rows to whichever table the caller names.
 */
package com.torrovo.nxj.bpm.audit;

import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.BPMProperties;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.Status;
import com.torrovo.nxj.bpm.util.UniqueId;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CommonAuditStorage implements AuditStorage{

    /**
     * Shared logger; the constructor checks it once to set the per-instance debug flag.
     */
    private static Log log = LogFactory.getLog(CommonAuditStorage.class);
    /**
     * Cached copy of log.isDebugEnabled() taken at construction, so later changes to the log level
     * do not affect it.
     */
    private boolean debug = false;
	
	/**
	 * Event names stored in the event-name column of BPM_Event, one per public add method, so
	 * readers can tell which detail table holds the rest of each event.
	 */
	public static final String PROCESS_STARTED_EVENT  = "Process Started";
	public static final String PROCESS_STOPPED_EVENT  = "Process Stopped";
	public static final String STATUS_ADDED_EVENT     = "Status Added";
	public static final String STATUS_REMOVED_EVENT   = "Status Removed";
	public static final String POLICY_EXECUTED_EVENT  = "Policy Executed";
	public static final String OPERAND_UPDATED_EVENT  = "Operand Updated";
	public static final String ACL_UPDATED_EVENT      = "ACL Updated";
	
    /**
     * Parses the start and end date strings of a Process; PATTERN is a static constant, so it is
     * already set when this instance field is initialised even though it is declared below.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat(PATTERN);	


	/**
	 * Same layout as java.util.Date.toString(): day name, month name, day, time, zone and
	 * four-digit year.
	 */
	protected static final String PATTERN = "EEE MMM dd HH:mm:ss z yyyy";
	
	/**
	 * These settings are static, so each new instance overwrites them for all instances and all
	 * open AuditTransactions.
	 */
	protected static String dsName = "";
	/**
	 * When true, the connection's commit and rollback are left to the container; when false,
	 * autocommit is switched off and this class commits the connection itself.
	 */
	protected static boolean useCMT = true;
	protected static boolean useUserTrans = true;
	/**
	 * JNDI name of the UserTransaction; it is read only when useUserTrans is true, otherwise it
	 * keeps its earlier value.
	 */
	protected static String  userTransJNDI;
	       
	public CommonAuditStorage()
	{
		// All settings come from this one properties file, and each missing key falls back to a
		// default below.
		Properties p = BPMProperties.getProperties("AuditTrail.properties");
		
		dsName = p.getProperty("audit.ds.name");
		// A missing key falls back to "java:/NXJCCDS"; openConnection also tries the name under
		// java:comp/env/jdbc/ if the direct lookup fails.
		if (dsName == null) dsName = "java:/NXJCCDS";

		String useCMTProp = p.getProperty("audit.use.cmt");
		// Defaults to true: only a value that is present and not "true" (any case) turns
		// container-managed commits off, so "TRUE" keeps it on while "no" turns it off.
		if ((useCMTProp == null) || (useCMTProp.equalsIgnoreCase("true")))
			useCMT = true;
		else
			useCMT = false;
		
		String useUserTransProp = p.getProperty("audit.use.userTransaction");
		// Defaults to false: a missing key disables the UserTransaction, while any value other
		// than "false" (any case), such as "yes", enables it.
		if ((useUserTransProp != null) && (!useUserTransProp.equalsIgnoreCase("false")))
			useUserTrans = true;
		else
			useUserTrans = false;

		if (useUserTrans)
		{
			userTransJNDI = p.getProperty("audit.userTransaction.jndi");
		}
						

		if (log.isDebugEnabled())
			debug = true;
	}	

    
	/**
     * Adds a Process Started event to the audit storage 
     */
	public void addProcessStarted(String username, Process process, BPMObjects objects) throws AuditException {
        AuditTransaction tx = null;
		
		if (process == null) {
			throw new AuditException("Could not add processStarted. Process was null");
		}
		String startDate = process.getStartDate();
		if (startDate == null) {
			throw new AuditException("Could not add processStarted. Process startDate was null");
		}

		// The ParsePosition form returns null instead of throwing when the text does not match
		// PATTERN, and insertEvent then stamps the event with the current time.
		Date startTime = dateFormat.parse(startDate, new ParsePosition(0));
			
		// Opening the transaction connects to the database and may throw AuditException before the
		// try block, so nothing is rolled back in that case.
		tx = new AuditTransaction();
		Connection connection = tx.getConnection();
		if (connection == null)
		{
			throw new AuditException("Could not get database connection. Connection was null");			
		}
		
		String idx;
		try {
			// The event row must be inserted first, because its generated idx is the key for every
			// detail row written after it.
			idx = insertEvent(PROCESS_STARTED_EVENT, username, startTime, tx.getConnection()); 
				
			insertProcessStarted(idx, process, tx.getConnection());
			
			if (objects != null){
				insertOperandValues(idx, objects, tx.getConnection());
			}
				
			// A successful commit closes the connection and nulls it, so the finally block finds
			// null and skips a second close.
			tx.commit();
				
		} catch (Exception e) {
			// Any failure from the inserts or from commit itself lands here; rollback returns at
			// once if commit had already nulled the connection.
			tx.rollback();
			throw new AuditException("Error occurred adding ProcessStarted " + e.getMessage());
		} finally {
			// Only reached with a live connection after a failed rollback or an exception before
			// commit; a close failure here is reported as its own AuditException.
			if (tx.getConnection() != null) {
				try {
					tx.getConnection().close();
				} catch (java.sql.SQLException e) {
					throw new AuditException("Error occurred cleaning up connection while adding ProcessStarted " + e.getMessage());
				}
			}
		}
	}
	

	/**
     * Adds a Process Stopped event to the audit storage   
     */
    public void addProcessStopped(String username, Process process, BPMObjects objects) throws AuditException{ 
        AuditTransaction tx = null;
			
		if (process == null) {
			throw new AuditException("Could not add processStopped. Process was null");
		}
		String endDate = process.getEndDate();
		if (endDate == null) {
			throw new AuditException("Could not add processStopped. Process endDate was null");
		}

		// As in addProcessStarted, an end date that does not parse gives null, and the event is
		// stamped with the current time.
		Date endTime = dateFormat.parse(endDate, new ParsePosition(0));			

		// now actually create the audit trail entry:
		tx = new AuditTransaction();
		if (tx.getConnection() == null) {
			throw new AuditException("Could not get database connection. Connection was null");			
		}
		
		try {
			// The same event-then-detail order as addProcessStarted, with the stop row written to
			// BPM_ProcessStopped.
			String idx = insertEvent(PROCESS_STOPPED_EVENT, username, endTime, tx.getConnection()); 
				
			insertProcessStopped(idx, process, tx.getConnection());

			if (objects != null){
				insertOperandValues(idx, objects, tx.getConnection());
			}
				
			tx.commit();
				
		} catch (Exception e) {
			tx.rollback();
			throw new AuditException("Error occurred adding ProcessStopped " + e.getMessage());
		} finally {
			if (tx.getConnection() != null) {
				try {
					tx.getConnection().close();
				} catch (java.sql.SQLException e) {
					throw new AuditException("Error occurred cleaning up connection while adding ProcessStopped " + e.getMessage());
				}
			}			
		}
    }

    
	/**
     * Adds a Policy Executed event to the audit storage  
     */
    public void addPolicyExecuted(String policyId, String policyLabel) throws AuditException{    
        AuditTransaction tx = null;
			
		if (policyId == null) {
			throw new AuditException("Could not add policyExecuted. policyID was null");
		}
		if (policyLabel == null) {
			throw new AuditException("Could not add policyExecuted. policyLabel was null");
		}

		// now actually create the audit trail entry:
		tx = new AuditTransaction();
		if (tx.getConnection() == null) {
			throw new AuditException("Could not get database connection. Connection was null");			
		}
		
		try {
			// Policy events have no username and are always stamped with the current time.
			String idx = insertEvent(POLICY_EXECUTED_EVENT, null, new Date(), tx.getConnection());  
			insertPolicyExecuted(idx, policyId, policyLabel, tx.getConnection()); 
				
			tx.commit();
				
		} catch (Exception e) {
			tx.rollback();
			throw new AuditException("Error occurred adding PolicyExecuted " + e.getMessage());
		} finally {
			if (tx.getConnection() != null) {
				try {
					tx.getConnection().close();
				} catch (java.sql.SQLException e) {
					throw new AuditException("Error occurred cleaning up connection while adding PolicyExecuted " + e.getMessage());
				}
			}			
		}
    }

	
	/**
     * Adds an ACL Updated event to the audit storage 
     */
    public void addAclUpdated(String username, String objectId, ACL newACL) throws AuditException{ 
        AuditTransaction tx = null;
        String idx;
			
		if (objectId == null) {
			throw new AuditException("Could not add ACLUpdated. objectId was null");
		}
		if (newACL == null) {
			throw new AuditException("Could not add ACLUpdated. newACL was null");
		}

		tx = new AuditTransaction();
		if (tx.getConnection() == null) {
			throw new AuditException("Could not get database connection. Connection was null");			
		}
		
		try {
			// A single event row covers the whole ACL; each ACE below adds one BPM_AclUpdated row
			// sharing its idx.
			idx = insertEvent(ACL_UPDATED_EVENT, username,  new Date(), tx.getConnection());  
				
			ACE ace = null;
			// An empty ACL still commits the event row with no detail rows, and a failure on any
			// ACE rolls back the event and every ACE row written before it.
			for(Iterator i = newACL.iterator(); i.hasNext();){
				ace = (ACE)i.next();
				insertAclUpdated(idx, objectId, ace.getType(),  ace.getName(), ace.getRole(), tx.getConnection());
			}
				
			tx.commit();
				
		} catch (Exception e) {
			tx.rollback();
			throw new AuditException("Error occurred adding ACLUpdated " + e.getMessage());
		} finally {
			if (tx.getConnection() != null) {
				try {
					tx.getConnection().close();
				} catch (java.sql.SQLException e) {
					throw new AuditException("Error occurred cleaning up connection while adding ACLUpdated " + e.getMessage());
				}
			}			
		}
    }

   
	/**
     * Adds an Operand Updated event to the audit storage 
     */
    public void addOperandUpdated(String username, String operandId, String operandLabel, String largeValue, String indexValue) throws AuditException{    
        AuditTransaction tx = null;
			
		if (operandId == null) {
			throw new AuditException("Could not add OperandUpdated. operandId was null");
		}
		if (operandLabel == null) {
			throw new AuditException("Could not add OperandUpdated. operandLabel was null");
		}

		tx = new AuditTransaction();
		if (tx.getConnection() == null) {
			throw new AuditException("Could not get database connection. Connection was null");			
		}
		
		try {
			String idx = insertEvent(OPERAND_UPDATED_EVENT, username, new Date(), tx.getConnection());  
			// Uses the subclass's insertOperand with BPM_OperandUpdated, whereas operand snapshots
			// attached to other events go to BPM_OperandValues.
			insertOperand("BPM_OperandUpdated", idx, operandId, operandLabel, largeValue, indexValue, tx.getConnection()); 
				
			tx.commit();
				
		} catch (Exception e) {
			tx.rollback();
			throw new AuditException("Error occurred adding OperandUpdated " + e.getMessage());
		} finally {
			if (tx.getConnection() != null) {
				try {
					tx.getConnection().close();
				} catch (java.sql.SQLException e) {
					throw new AuditException("Error occurred cleaning up connection while adding OperandUpdated " + e.getMessage());
				}
			}			
		}
    }
	
    
	/**
	 * Adds an Status Added event to the audit storage  
	 */
	public void addStatusAdded(String username, Process process, Status status, BPMObjects objects) throws AuditException{
        AuditTransaction tx = null;
			
		if (process == null) {
			throw new AuditException("Could not add statusAdded. Process was null");
		}
		if (status == null) {
			throw new AuditException("Could not add statusAdded. Status was null");
		}

		tx = new AuditTransaction();
		if (tx.getConnection() == null) {
			throw new AuditException("Could not get database connection. Connection was null");			
		}
		
		try {
			// Passing null as the date makes insertEvent use the current time, since Status
			// carries no date here.
			String idx = insertEvent(STATUS_ADDED_EVENT, username, null, tx.getConnection()); 
				
			insertStatusAdded(idx, process, status, tx.getConnection());
				
			if (objects != null){
				insertOperandValues(idx, objects, tx.getConnection());
			}
				
			tx.commit();
				
		} catch (Exception e) {
			tx.rollback();
			throw new AuditException("Error occurred adding StatusAdded " + e.getMessage());
		} finally {
			if (tx.getConnection() != null) {
				try {
					tx.getConnection().close();
				} catch (java.sql.SQLException e) {
					throw new AuditException("Error occurred cleaning up connection while adding StatusAdded " + e.getMessage());
				}
			}			
		}
    }
	
	
	/**
	 * Adds an Status Removed event to the audit storage 
	 */
	public void addStatusRemoved(String username, Process process, Status status, BPMObjects objects) throws AuditException{   
        AuditTransaction tx = null;
			
		if (process == null) {
			throw new AuditException("Could not add statusRemoved. Process was null");
		}
		if (status == null) {
			throw new AuditException("Could not add statusRemoved. Status was null");
		}

		tx = new AuditTransaction();
		if (tx.getConnection() == null) {
			throw new AuditException("Could not get database connection. Connection was null");			
		}
		
		try {
			// As with StatusAdded, the event time is the moment of the insert.
			String idx = insertEvent(STATUS_REMOVED_EVENT, username, null, tx.getConnection()); 
				
			insertStatusRemoved(idx, process, status, tx.getConnection());
				
			if (objects != null){
				insertOperandValues(idx, objects, tx.getConnection());
			}
				
			tx.commit();
				
		} catch (Exception e) {
			tx.rollback();
			throw new AuditException("Error occurred adding StatusRemoved " + e.getMessage());
		} finally {
			if (tx.getConnection() != null) {
				try {
					tx.getConnection().close();
				} catch (java.sql.SQLException e) {
					throw new AuditException("Error occurred cleaning up connection while adding StatusRemoved " + e.getMessage());
				}
			}			
		}
    }
	
	



    //-------------------------------------- internal helper methods -----------------------

    protected void insertProcessStarted(String idx, Process process, Connection connection) throws AuditException{
        // Each helper below follows the same pattern: bind parameters by a running index, insert
        // exactly one row, turn a zero row count or SQLException into AuditException, and close
        // the statement in finally.
        String sql = null;
        PreparedStatement ps = null;

        try {
            // VALUES without a column list relies on the table's columns being in the order idx,
            // process id, process label.
            sql = "INSERT INTO BPM_ProcessStarted VALUES(?, ?, ?)";
            
            ps = connection.prepareStatement(sql);

            // n++ binds parameters in order, here positions 1, 2 and 3.
            int n = 1;
            ps.setString(n++, idx);
            ps.setString(n++, process.getId());
            ps.setString(n++, process.getLabel());

            // The caller shares this connection, so the row is visible only after
            // AuditTransaction.commit.
            int rows = ps.executeUpdate();
            if (rows == 0) {
            	throw new AuditException("0 rows were added while inserting processStarted : "+ process.getId());
			}
        } catch (SQLException e) {
            throw new AuditException("Error occurred while inserting processStarted " + e.getMessage());
        } finally {
            // Closing in finally releases the statement on both paths; a close failure raises
            // AuditException in its place.
            closePreparedStatement(ps);
        }
    }


    protected void insertProcessStopped(String idx, Process process, Connection connection)	throws AuditException {
        String sql = null;
        PreparedStatement ps = null;

        try {
            // Positional insert with the same column order as BPM_ProcessStarted.
            sql = "INSERT INTO BPM_ProcessStopped VALUES(?, ?, ?)";
            
            ps = connection.prepareStatement(sql);

            int n = 1;
            ps.setString(n++, idx);
            ps.setString(n++, process.getId());
            ps.setString(n++, process.getLabel());

            int rows = ps.executeUpdate();
            if (rows == 0) {
            	throw new AuditException("0 rows were added while inserting processStopped : " + process.getId());
            }
        } catch (SQLException e) {
	  		throw new AuditException("Error occurred while inserting processStopped " + e.getMessage());
        } finally {
            closePreparedStatement(ps);
        }
    }


    protected void insertPolicyExecuted(String idx, String policyId, String policyLabel, Connection connection) throws AuditException {
        String sql = null;
        PreparedStatement ps = null;

        try {
            // Positional insert: idx, policy id, policy label.
            sql = "INSERT INTO BPM_PolicyExecuted VALUES(?, ?, ?)";
            
            ps = connection.prepareStatement(sql);

            int n = 1;
            ps.setString(n++, idx);
            ps.setString(n++, policyId);
            ps.setString(n++, policyLabel);

            int rows = ps.executeUpdate();
            if (rows == 0) {
            	throw new AuditException("0 rows were added while inserting policyExecuted : " + policyId);
            }
        } catch (SQLException e) {
            throw new AuditException("Error occurred while inserting policyExecuted " + e.getMessage());
        } finally {
            closePreparedStatement(ps);
        }
    }


    protected void insertAclUpdated(String idx, String objectId, int profileType, String profileName, String role, Connection connection) throws AuditException {
        String sql = null;
        PreparedStatement ps = null;

        try {
            // Unlike the other inserts, this one names its columns, so the table may hold further
            // columns as long as they accept a default.
            sql = "INSERT INTO BPM_AclUpdated (idx, object_id, profile_type, profile_name, engine_role) "+
                  " VALUES(?, ?, ?, ?, ?)";
            
            ps = connection.prepareStatement(sql);

            int n = 1;
            ps.setString(n++, idx);
            ps.setString(n++, objectId);
            // The profile type is bound as an integer, while every other value is bound as a
            // string.
            ps.setInt   (n++, profileType);
            ps.setString(n++, profileName);
            ps.setString(n++, role);

            int rows = ps.executeUpdate();
            if (rows == 0) {
            	throw new AuditException("0 rows were added while inserting aclUpdated : " + objectId);
            }
        } catch (SQLException e) {
            throw new AuditException("Error occurred while inserting aclUpdated " + e.getMessage());
        } finally {
            closePreparedStatement(ps);
        }
    }


    protected void insertStatusAdded(String idx, Process process, Status status, Connection connection) throws AuditException {
        String sql = null;
        PreparedStatement ps = null;

        try {
            // Five positional values: idx, process id and label, then status id and label.
            sql = "INSERT INTO BPM_StatusAdded VALUES(?, ?, ?, ?, ?)";
            
            ps = connection.prepareStatement(sql);

            int n = 1;
            ps.setString(n++, idx);
            ps.setString(n++, process.getId());
            ps.setString(n++, process.getLabel());
            ps.setString(n++, status.getId());
            ps.setString(n++, status.getLabel());

            int rows = ps.executeUpdate();
            if (rows == 0) {
            	throw new AuditException("0 rows were added while inserting statusAdded : " + process.getId());
            }
        } catch (SQLException e) {
            throw new AuditException("Error occurred while inserting statusAdded " + e.getMessage());
        } finally {
            closePreparedStatement(ps);
        }
    }


    protected void insertStatusRemoved(String idx, Process process, Status status, Connection connection) throws AuditException {
        String sql = null;
        PreparedStatement ps = null;

        try {
            // Same column order as BPM_StatusAdded.
            sql = "INSERT INTO BPM_StatusRemoved VALUES(?, ?, ?, ?, ?)";
            
            ps = connection.prepareStatement(sql);

            int n = 1;
            ps.setString(n++, idx);
            ps.setString(n++, process.getId());
            ps.setString(n++, process.getLabel());
            ps.setString(n++, status.getId());
            ps.setString(n++, status.getLabel());

            int rows = ps.executeUpdate();
            if (rows == 0) {
            	throw new AuditException("0 rows were added while inserting statusRemoved : " + process.getId());
            } 
        } catch (SQLException e) {
            throw new AuditException("Error occurred while inserting statusRemoved " + e.getMessage());
        } finally {
            closePreparedStatement(ps);
        }
    }
	
	
	/**
	 * Inserts the event row and returns its generated id; a null date means now.
	 */
    protected String insertEvent(String event, String username, Date date, Connection connection)
        throws AuditException {
        // Returns the new idx so the calling add method can key its detail rows to this event.
        String sql = null;
        PreparedStatement ps = null;

        // The id is generated here rather than by the database, so it is known before the insert
        // and can be returned without reading it back.
        String idx = UniqueId.getId();
        Timestamp eventTimestamp = null; 
		
		// A null date, passed directly by the status methods or produced by a failed date parse,
		// becomes the current time.
		if (date == null) {
			eventTimestamp = new Timestamp(System.currentTimeMillis());
		} else {
			eventTimestamp = new Timestamp(date.getTime());
		}
		
        try {
            sql = "INSERT INTO BPM_Event VALUES(?, ?, ?, ?)";
            
            ps = connection.prepareStatement(sql);

            int n = 1;
            ps.setString(n++, idx);
            ps.setString(n++, event);
            // Columns are bound in the order idx, event name, timestamp, username; the username
            // may be null, as for policy events.
            ps.setTimestamp(n++, eventTimestamp);
            ps.setString(n++, username);

            int rows = ps.executeUpdate();
            if (rows == 0)
            	throw new AuditException("0 rows were added while inserting event : " + event);
        } catch (SQLException e) {
            throw new AuditException("Error occurred while inserting event " + e.getMessage());
        } finally {
            closePreparedStatement(ps);
        }
        return idx;
    }


    /**
     * Writes one BPM_OperandValues row per operand, all sharing the event's idx; null entries in
     * the collection are skipped rather than failing the event.
     */
    protected void insertOperandValues(String idx, BPMObjects objects, Connection connection) throws AuditException {
		Operand o = null;
		for(Iterator i = objects.getOperands().iterator(); i.hasNext();){
			o = (Operand) i.next();
			if (o == null) {
				continue;
			}
			insertOperand("BPM_OperandValues", idx, o.getId(),  o.getLabel(), o.getLargeValue(), o.getIndexValue(), connection);
		}
    }
	
	
	/**
	 * Subclasses implement the operand insert; callers pass BPM_OperandValues or
	 * BPM_OperandUpdated as the table, and an AuditException thrown here rolls back the whole
	 * event.
	 */
	public abstract void insertOperand(String table, String idx, String operandId, String operandLabel, String largeValue, String indexValue, Connection connection)
			 throws AuditException;


    /**
     * A null statement, left when prepareStatement failed, is ignored so the finally blocks can
     * call this unconditionally.
     */
    protected void closePreparedStatement(PreparedStatement ps) throws AuditException {
        if (ps == null) {
            return;
        }
        try {
            ps.close();
        } catch (SQLException e) {
			throw new AuditException("Error occurred while closing prepared stmt " + e.getMessage());
        }
    }	
	
	
	/**
	 * This inner class manages the transaction and connection.
	 */
	class AuditTransaction {
		/**
		 * Set by openConnection and nulled by commit and rollback once the connection is closed;
		 * callers test it for null to know whether they still must close it.
		 */
		protected Connection connection;
		/**
		 * Stays null unless useUserTrans is true; commit and rollback act on it only when it was
		 * found.
		 */
		private UserTransaction tx;

		AuditTransaction() throws AuditException {
			// The connection is opened at construction, so a failure here comes from the
			// constructor and no AuditTransaction is created.
			connection = openConnection();
		}
		
		Connection getConnection()
		{
			return connection;
		}

		Connection openConnection() throws AuditException {
			Connection c = null;

			DataSource ds = null;
			Context ctx = null;
			// A fresh InitialContext is built for every event, and both the DataSource and the
			// UserTransaction are looked up through it.
			try {
				ctx = new InitialContext();
			} catch (NamingException e) {
				String msg = "Error constructing InitialContext: " + e.getMessage();
				throw new AuditException (msg);
			}

			try {
				ds = (DataSource) ctx.lookup(dsName);
			} catch (NamingException e) {
				// See if the dsName is native to their container
				try {
					// The fallback name adds the java:comp/env/jdbc/ prefix, so a dsName of
					// AuditDS is tried first as AuditDS and then as java:comp/env/jdbc/AuditDS.
					ds = (DataSource) ctx.lookup("java:comp/env/jdbc/" + dsName);
				} catch (NamingException ex) {
					String msg = "Could not lookup datasource: '" + dsName + "' or '" 
							+ "java:comp/env/jdbc/" + dsName + "'." + 
							"Make sure dataSource is created for engine";
					// The message carries both lookup errors so either name can be checked.
					throw new AuditException(msg + ": " +  e.getMessage() + "; " + ex.getMessage());
				}	
			}

			try {
				c = ds.getConnection();
			} catch (SQLException e) {
				String msg = "Could not get database connection from datasource: '" + dsName + "'.";
				throw new AuditException(msg + ": " +  e.getMessage());
			}

			// Without container-managed commits, autocommit must be off so that the event row and
			// its detail rows commit or roll back together in commit and rollback.
			if (!useCMT)
			{
				try {
					c.setAutoCommit(false);
				} catch (SQLException e) {
					String msg = "Could not turn off autocommit on datasource: '" + dsName + "'.";
					throw new AuditException(msg + ": " +  e.getMessage());
				}
			}

			if (useUserTrans)
			{
				try {

					if (debug) log.debug("Looking up user transaction...");
					// A failed lookup or status call is caught below, which closes the connection
					// before throwing so it is not left open.
					tx = (UserTransaction)ctx.lookup(userTransJNDI);
					if (debug) 
					{
							String status;
							// The status is read only for the debug message; four constants are
							// named and any other value is logged as its number.
							if (tx.getStatus() == javax.transaction.Status.STATUS_ACTIVE)  status = "ACTIVE";
							else if (tx.getStatus() == javax.transaction.Status.STATUS_COMMITTED)  status = "COMMITTED";
							else if (tx.getStatus() == javax.transaction.Status.STATUS_PREPARED)  status = "PREPARED";
							else if (tx.getStatus() == javax.transaction.Status.STATUS_ROLLEDBACK)  status = "ROLLEDBACK";
							else status = tx.getStatus() + "";
	
							log.debug("Found transaction.  Transaction status: "+ status + " tx= " + tx.toString());
					}
	
				} catch (Exception e) {
					try {
						c.close();
					} catch (Exception ignore) {
					}
					String msg = "Could not lookup user transaction " + userTransJNDI;
                    throw new AuditException( msg + " : " +  e.getMessage());
				}
			}

			return c;
		}


		/**
		 * The connection commits before the UserTransaction, and the connection is closed and
		 * nulled only when both succeed.
		 */
		void commit() throws AuditException {
			try {
				if (!useCMT)
				{
					connection.commit();
				}
				if (tx!=null)
				{		
					tx.commit();
				}
                connection.close();
                // Nulling tells the caller's finally block and a later rollback call that nothing
                // is left to close.
                connection = null;
			} catch (Exception e) {
				throw new AuditException("Could not commit transaction :" + e.getMessage());
			}

		}


		void rollback() throws AuditException {
			// Returns at once when commit or an earlier rollback already closed and nulled the
			// connection.
			if (connection == null) {
				return;
			}
			try {
				if (!useCMT)
				{
					connection.rollback();
				}
				if (tx!=null) 
				{
					tx.rollback();
				}
                connection.close();
                connection = null;
			} catch (Exception e) {
                // If rollback fails, the connection is still closed quietly before the error is
                // reported, so the original failure message is the one kept.
                try {
                    connection.close();
                } catch (Exception ignore) {
                }
				throw new AuditException("Could not rollback transaction :" + e.getMessage());
			}
		}		

    }
}
