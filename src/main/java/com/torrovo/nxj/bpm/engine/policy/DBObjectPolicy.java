/*
 * Runs one SQL SELECT or UPDATE and writes the outcome back into the operand that holds its
 * settings. The connection settings and query text come from XML stored on that operand. run
 * resolves the current process and the operand named by the DBObjectOperand parameter, then reads
 * five named settings from the XML. It turns each ${...} placeholder in the query into a JDBC ?
 * bound to the value the process template resolves for it, then connects and executes. The operand
 * ends up holding the first column of the first row, the update count, or the error text. The
 * navigator must be set before run; failures are written to the operand where possible and
 * rethrown as PolicyExecutionException.
 */
package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorException;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.util.ProcessTemplate;
import com.torrovo.nxj.bpm.xml.XMLObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

public class DBObjectPolicy implements PolicyAction {

	private Policy policy;
	private BPMEvent triggeringEvent;
	/**
	 * Serves every lookup and every operand write in run; run throws at once while it is still
	 * null.
	 */
	private NavigatorProxy navigator;

	public DBObjectPolicy() {
		super();
	}

	public void setTriggeringEvent(BPMEvent triggeringEvent) {
		this.triggeringEvent = triggeringEvent;
	}

	public void setPolicy(Policy thisPolicy) {
		this.policy = thisPolicy;
	}

	public void setNavigator(NavigatorProxy navigator) {
		this.navigator = navigator;
	}

	public void run() {
		if( navigator == null ) {
			throw new PolicyExecutionException("NavigatorProxy was null");
		}

		Process process;
		Operand operand;
		LabelPath operandPath;
		try{
			// The label path "." is resolved relative to the navigator and gives the process used
			// later to expand query placeholders.
			LabelPath processPath = navigator.getRelativeLabelPath(".");
			process = navigator.getProcess(processPath);
			operandPath = navigator.getParameterAsLabelPath("DBObjectOperand");
			operand = navigator.getOperand(operandPath);
		} catch (NavigatorException err) {
			throw new PolicyExecutionException(err);
		}
		if( operand == null ) {
			throw new PolicyExecutionException("No operand was found for DBObjectOperand");
		}

		// The attribute holds XML whose root children each carry a name attribute and a value
		// child element.
		String xml = operand.getAttribute("operandParameters");
		if( xml == null || xml.length() == 0 ) {
			throw new PolicyExecutionException("getAttribute(\"operandParameters\") returned nothing.");
		}
		// Empty defaults make a driver, URL or query missing from the XML fail the checks below;
		// password and login name may stay empty.
		String password = "";
		String username = "";
		String url = "";
		String driver = "";
		String queryString = "";

		XMLObject xmlObj = new XMLObject(xml);
		Element root = xmlObj.toElement();
		List list = root.getChildren();
		// Names other than the five matched here are skipped, and a repeated name keeps its last
		// value.
		for( int i = 0; i < list.size(); i++ ) {
			Element param = (Element)list.get(i);
			Attribute attr = param.getAttribute("name");
			String paramName = attr.getValue();
			if( paramName.equals("Password") ) {
				password = param.getChildText("value");
			} else if( paramName.equals("JDBC Driver") ) {
				driver = param.getChildText("value");
			} else if( paramName.equals("Login Name") ) {
				username = param.getChildText("value");
			} else if( paramName.equals("Query String") ) {
				queryString  = param.getChildText("value");
			} else if( paramName.equals("Database URL") ) {
				url  = param.getChildText("value");
			}
		}
		// The PolicyExecutionExceptions thrown here are not NavigatorExceptions, so they leave run
		// directly; the catch only wraps failures of the operand write.
		try{
			if( driver.equals("") ) {
				navigator.setOperandValue(operandPath, "No JDBC driver was specified. Please provide a valid JDBC Driver");
				throw new PolicyExecutionException("No JDBC driver was specified. Please provide a valid JDBC Driver");
			}
			if( url.equals("") ) {
				navigator.setOperandValue(operandPath, "No Database URL was specified. Please provide a valid Database URL");
				throw new PolicyExecutionException("No Database URL was specified. Please provide a valid Database URL");
			}
			if( queryString.equals("") ) {
				navigator.setOperandValue(operandPath, "No Query String was specified. Please provide a valid Query String");
				throw new PolicyExecutionException("No Query String was specified. Please provide a valid Query String");
			}
		} catch (NavigatorException err){
			throw new PolicyExecutionException(err);
		}

		String initTag = "${";
		String lastTag = "}";
		// For example, SELECT name FROM t WHERE id = '${Order/Id}' puts initIndex at the $ and,
		// after the increment, endIndex just past the closing brace.
		int initIndex = queryString.indexOf(initTag);
		int endIndex = queryString.indexOf(lastTag, initIndex);
		endIndex = endIndex + 1;
		StringBuffer sb = new StringBuffer(queryString);
		List queryValues = new ArrayList();
		// Repeats while indexOf finds another ${ at a position above zero; -1 means none remain.
		// Each pass rewrites sb, so the indexes are searched again at the end of the pass.
		while(initIndex > 0) {
			String sub = sb.substring(initIndex, endIndex);
			BPMObjects engineObjects = null;
			try {
				QueryCriteria qc = new QueryCriteria();
				qc.setIncludeOperands(true);
				qc.setIncludeParent(true);
				// A fresh query including operands and parents is run for each placeholder and
				// passed to ProcessTemplate together with the process.
				engineObjects = navigator.query(qc, null);
			} catch (Exception e) {
				try {
					navigator.setOperandValue(operandPath, e.toString());
				} catch (NavigatorException e1) {}
				throw new PolicyExecutionException(e);
			}
			String o = ProcessTemplate.toString(sub,process,engineObjects);
			// A template result equal to its input is taken to mean the label did not resolve,
			// which aborts the policy.
			if(sub.equals(o)) {
				try {
					navigator.setOperandValue(operandPath, "Operand label "+sub+" was not found.");
				} catch (NavigatorException e1) {}
				throw new PolicyExecutionException("Operand label "+sub+" was not found.");
			}
			int replaceStart = initIndex;
			int replaceEnd = endIndex;
			// Surrounding single quotes are removed along with the placeholder because a bound
			// parameter must not be quoted: the example becomes WHERE id = ? with the resolved
			// value queued.
			if(replaceStart > 0 && replaceEnd < sb.length()
					&& sb.charAt(replaceStart - 1) == '\'' && sb.charAt(replaceEnd) == '\'') {
				replaceStart--;
				replaceEnd++;
			}
			sb.replace(replaceStart, replaceEnd, "?");
			queryValues.add(o);
			initIndex = sb.indexOf(initTag);
			if(initIndex > 0) {
				endIndex = sb.indexOf(lastTag, initIndex);
				endIndex = endIndex + 1;
			}
		}
		queryString = sb.toString();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet resultSet = null;

		try{
			// Loading the driver class by name lets DriverManager find it before the connection is
			// requested.
			Class.forName(driver);
			conn = DriverManager.getConnection(url,username,password);
		}catch(SQLException sqle){
			try {
				navigator.setOperandValue(operandPath, sqle.toString());
			} catch (NavigatorException e1) {}
			throw new PolicyExecutionException("SQL Exception (see underlying error).",sqle);
		}catch (Exception e) {
			try {
				navigator.setOperandValue(operandPath, e.toString());
			} catch (NavigatorException e1) {}
			throw new PolicyExecutionException(e);
		}
		boolean isSelect = false;
		boolean isUpdate = false;
		// the statement's first word tells what it is
		String queryStringUpper = queryString.trim().toUpperCase();
		// After trimming and upper-casing, indexOf returning 0 means the text starts with the
		// keyword; INSERT or DELETE leave both flags false.
		int check = queryStringUpper.indexOf("SELECT");
		if(check == 0) {
			isSelect = true;
		} else {
			check = queryStringUpper.indexOf("UPDATE");
			if(check == 0) {
				isUpdate = true;
			}
		}
		try {
			// PolicyExecutionException is unchecked, so the one thrown here is caught below, which
			// overwrites the operand with its toString, closes the open connection and rethrows it
			// wrapped.
			if(!isSelect && !isUpdate) {
				navigator.setOperandValue(operandPath, "Only SELECT or UPDATE statements are allowed.");
				throw new PolicyExecutionException("Only SELECT or UPDATE statements are allowed");
			}
		} catch (Exception e) {
			try {
				navigator.setOperandValue(operandPath, e.toString());
			} catch (NavigatorException e1) {}
			try {
				conn.close();
			} catch (SQLException e1) {}
			throw new PolicyExecutionException(e);
		}
		try{
			try{
				stmt = conn.prepareStatement(queryString);
				for(int i = 0; i < queryValues.size(); i++) {
					// JDBC parameters are 1-based, so the first queued value binds to index 1;
					// every value is bound as a string.
					stmt.setString(i + 1, (String)queryValues.get(i));
				}
				if(isSelect) {
					resultSet = stmt.executeQuery();
					// Only the first column of the first row is stored; further rows and columns
					// are ignored.
					if ( resultSet.next() ) {
						String value = resultSet.getString(1);
						navigator.setOperandValue(operandPath, value);
					} else {
						navigator.setOperandValue(operandPath, "No records were retrieved from your query " + queryString);
					}
				} else {
					int result = stmt.executeUpdate();
					navigator.setOperandValue(operandPath, "The UPDATE query was executed with a return code of "+result);
				}
			} catch (Exception e) {
				try {
					navigator.setOperandValue(operandPath, e.toString());
				} catch (NavigatorException e1) {}
				throw new PolicyExecutionException(e);
			}

			// Reached only when the inner block completed; the finally below closes the connection
			// either way.
			if( resultSet != null ) 
				resultSet.close();

			if( stmt != null )
				stmt.close();
		}catch(SQLException sqle){
			throw new PolicyExecutionException("SQL Exception "+sqle.toString());
		}finally{
			try{
				if( conn != null )
					conn.close();
			}catch(SQLException sqle){
				throw new PolicyExecutionException("SQL Exception (see underlying error)",sqle);
			}
		}
	}
}
