package com.torrovo.nxj.bpm.engine.decision;

public interface OperandRetriever
{
	/**
	* Called when the evaluator needs the value of an operand. 
	* @param operandName the name of the operand.
	* @param v the value holder.
	*/
	public void retrieveOperand(String operandName, ValueHolder v) throws EvaluationException;
}
