/*
 * Walks a parsed decision condition and prints two things: the list of operand labels it meets and
 * a rendering of the expression. The ASTTop visit resets the two buffers, visits the whole tree
 * and prints both. Each node type appends its own text in visiting order, and the parameter data
 * is passed from child to child.
 */
package com.torrovo.nxj.bpm.engine.decision;

import com.torrovo.nxj.bpm.engine.decision.parse.ASTAdditiveExpression;
import com.torrovo.nxj.bpm.engine.decision.parse.ASTConditionalAndExpression;
import com.torrovo.nxj.bpm.engine.decision.parse.ASTConditionalExpression;
import com.torrovo.nxj.bpm.engine.decision.parse.ASTExprInParentheses;
import com.torrovo.nxj.bpm.engine.decision.parse.ASTLiteral;
import com.torrovo.nxj.bpm.engine.decision.parse.ASTMultiplicativeExpression;
import com.torrovo.nxj.bpm.engine.decision.parse.ASTNumericLiteral;
import com.torrovo.nxj.bpm.engine.decision.parse.ASTOperandName;
import com.torrovo.nxj.bpm.engine.decision.parse.ASTPrimaryExpression;
import com.torrovo.nxj.bpm.engine.decision.parse.ASTRelationalExpression;
import com.torrovo.nxj.bpm.engine.decision.parse.ASTSignedNumericLiteral;
import com.torrovo.nxj.bpm.engine.decision.parse.ASTTop;
import com.torrovo.nxj.bpm.engine.decision.parse.ConditionVisitor;
import com.torrovo.nxj.bpm.engine.decision.parse.SimpleNode;

import java.util.List;

/**
 * Visitor that prints the operands and the expression of a parsed decision condition.
 * 
 */

public class DumpVisitor implements ConditionVisitor{
	
	/**
	 * Created only by the ASTTop visit, so the other visit methods assume the walk began at an
	 * ASTTop node.
	 */
	protected StringBuffer operandBuf;
	protected StringBuffer exprBuf;
	
	public Object visit(SimpleNode node, Object data){
		return node.childrenAccept(this, data);
	}
	
	public Object visit(ASTTop node, Object data){
		operandBuf = new StringBuffer();
		exprBuf = new StringBuffer();
		node.childrenAccept(this, data);
		System.out.println("Operands:");
		System.out.print(operandBuf);
		System.out.println("Expression:");
		System.out.println(exprBuf);
		return null;
	}
	
	public Object visit(ASTConditionalExpression node, Object data){
		// Parentheses and the || separator appear only with two or more children, so a lone child
		// passes through unwrapped. Children a and b print "(a || b)".
		if(node.jjtGetNumChildren() > 1)
			exprBuf.append("(");
		for(int i = 0; i < node.jjtGetNumChildren(); i++){
			if(i > 0)
				exprBuf.append(" || ");
			data = node.jjtGetChild(i).jjtAccept(this, data);
		}
		if(node.jjtGetNumChildren() > 1)
			exprBuf.append(")");
		return data;
	}
	
	public Object visit(ASTConditionalAndExpression node, Object data){
		if(node.jjtGetNumChildren() > 1)
			exprBuf.append("(");
		for(int i = 0; i < node.jjtGetNumChildren(); i++){
			if(i > 0)
				exprBuf.append(" && ");
			data = node.jjtGetChild(i).jjtAccept(this, data);
		}
		if(node.jjtGetNumChildren() > 1)
			exprBuf.append(")");
		return data;
	}
	
	public Object visit(ASTRelationalExpression node, Object data){
		// When inverted, "!" goes before either form. A null relation means the node has a single
		// child that passes through. Otherwise both sides are wrapped, e.g. "(x > 3)".
		if(node.isInverted())
			exprBuf.append("!");
		String relation = node.getRelation();
		if(relation == null)
			return node.jjtGetChild(0).jjtAccept(this, data);
		else{
			exprBuf.append("(");
			data = node.jjtGetChild(0).jjtAccept(this, data);
			exprBuf.append(" ");
			exprBuf.append(relation);
			exprBuf.append(" ");
			data = node.jjtGetChild(1).jjtAccept(this, data);
			exprBuf.append(")");
			return data;
		}
	}
	
	public Object visit(ASTExprInParentheses node, Object data){
		// Emits no parentheses itself and gives the inner expression a fresh ValueHolder, so
		// grouping shows only through the inner nodes' own parentheses.
		return node.jjtGetChild(0).jjtAccept(this, new ValueHolder());
	}
	
	public Object visit(ASTAdditiveExpression node, Object data){
		List operations = node.getOperations();
		if(node.jjtGetNumChildren() > 1)
			exprBuf.append("(");
		for(int i = 0; i < node.jjtGetNumChildren(); i++){
			if(i > 0){
				// operations holds one operator per gap between children, read at i-1. Operators
				// are appended without spaces, so children x and 2 with "+" print "(x+2)".
				exprBuf.append((String)operations.get(i-1));
			}
			data = node.jjtGetChild(i).jjtAccept(this, data);
		}
		if(node.jjtGetNumChildren() > 1)
			exprBuf.append(")");
		return data;
	}
	
	public Object visit(ASTMultiplicativeExpression node, Object data){
		List operations = node.getOperations();
		if(node.jjtGetNumChildren() > 1)
			exprBuf.append("(");
		for(int i = 0; i < node.jjtGetNumChildren(); i++){
			if(i > 0)
				exprBuf.append((String)operations.get(i-1));
			data = node.jjtGetChild(i).jjtAccept(this, data);
		}
		if(node.jjtGetNumChildren() > 1)
			exprBuf.append(")");
		return data;
	}
	
	public Object visit(ASTPrimaryExpression node, Object data){
		// Supplies a ValueHolder when data is null, as it is after an operand-name visit returns
		// null.
		if(data == null)
			data = new ValueHolder();
		return visit((SimpleNode)node, data);
	}
	
	public Object visit(ASTLiteral node, Object data){			
		String value = node.getValue();
		// A null value appends nothing.
		if(value != null)
			exprBuf.append("\""+value+"\"");
		return visit((SimpleNode)node, data);
	}
	
	public Object visit(ASTSignedNumericLiteral node, Object data){
		// The sign is appended before the numeric child, giving e.g. "-5".
		if(node.isNegative())
			exprBuf.append("-");
		return visit((SimpleNode)node, data);
	}

	public Object visit(ASTNumericLiteral node, Object data){
		// Types other than LONG and DOUBLE append no digits.
		if(node.getType() == ASTNumericLiteral.LONG)
			exprBuf.append(node.longValue());
		else if(node.getType() == ASTNumericLiteral.DOUBLE)
			exprBuf.append(node.doubleValue());
		return visit((SimpleNode)node, data);
	}
	
	public Object visit(ASTOperandName node, Object data){
		// Every occurrence is recorded, so an operand used twice is listed twice.
		operandBuf.append("\t");
		operandBuf.append(node.getLabel());
		operandBuf.append("\n");
		exprBuf.append(node.getLabel());
		return null;	
	}
}
