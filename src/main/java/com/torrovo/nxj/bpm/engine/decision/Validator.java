package com.torrovo.nxj.bpm.engine.decision;

import com.torrovo.nxj.bpm.engine.decision.parse.Condition;
import com.torrovo.nxj.bpm.engine.decision.parse.ParseException;

import java.io.StringReader;

/**
* Validator for expressions.
*/

public class Validator
{
	protected OperandRetriever retriever;

	/**
	* Sets the operand retriever. Only needs to be called once, or again when
	* you want to use another retriever.
	*/
	public void setOperandRetriever( OperandRetriever retriever )
	{
		this.retriever = retriever;
	}

	/**
	* Parses and validates the expression.
	* 
	* @throws ParseException if the expression is invalid.
	*/
	public void validate( String s ) throws ParseException
	{
		validate( new Condition( new StringReader( s ) ) );
	}

	/**
	* Validates a condition, using a generated parser.
	* 
	* @throws ParseException if the expression is invalid.
	*/
	public void validate( Condition condition ) throws ParseException
	{
		//Parse the expression
		condition.parse();
	}
}
