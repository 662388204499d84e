package com.torrovo.nxj.bpm.engine.decision;

import com.torrovo.nxj.bpm.engine.decision.parse.ParseException;

/**
 * An instance of this class represents a boolean expression.
 *
 */
public class DecisionBooleanExpression {
	
	//The boolean expression name
	private String decisionName;
	//The boolean expression
	private String boolExpression;
	//Result returned when the expression is valid
	public static final String RESULT_OK = "OK";
	//The validator object, used to check if expression is valid
	private Validator validator = new Validator();
	
	public DecisionBooleanExpression(String decisionName, String boolExpression) {
		this.decisionName = decisionName;
		this.boolExpression = boolExpression;
	}
	
	/**
	 * Returns the boolean expression.
	 *
	 */
	public String getBoolExpression() {
		return this.boolExpression;
	}
	
	/**
	 * Returns the boolean expression's name.
	 */
	public String getExpressionName() {
		return this.decisionName;
	}
	
	/**
	 * Sets the boolean expression.
	 */
	public void setBoolExpression(String boolExpression) {
		this.boolExpression =  boolExpression;
	}
		
	/**
	 * Sets the boolean expression name.
	 */
	public void setExpressionName(String name) {
		this.decisionName =  name;
	}	

	/**
	 * Method used to Validate the expression and check if is a valid expression
	 * using the parser. Returns the OK string or the Exception massage
	 * if validition fails.
	 */

	public String performExpressionValidition() {
		// Parse errors return only their message, while any other exception returns its toString
		// so its class name shows. Success is signalled only by the RESULT_OK string, so callers
		// must compare against it.
		try {
			validator.validate(boolExpression);
		} catch (ParseException ex) {
			return ex.getMessage();
		} catch (Exception ex) {
			return ex.toString();
		}
		return RESULT_OK;
	}
}
