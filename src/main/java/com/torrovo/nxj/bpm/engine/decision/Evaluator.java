/*
 * Evaluates a parsed boolean condition by walking its syntax tree as a visitor and passing a
 * ValueHolder down through the nodes. Most visits write their result into the holder they receive
 * and return it. Relational, additive and multiplicative nodes give each right-hand operand a
 * fresh holder and then combine it with the left one. Operand names are resolved through the
 * OperandRetriever, which must be set before evaluating any expression that contains names.
 * Failures inside the walk do not throw; they are stored in the shared error field, and evaluate
 * turns the stored message into an EvaluationException once the walk ends. Because that field
 * lives on the instance, one Evaluator cannot evaluate two conditions at the same time.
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
import com.torrovo.nxj.bpm.engine.decision.parse.Condition;
import com.torrovo.nxj.bpm.engine.decision.parse.ConditionVisitor;
import com.torrovo.nxj.bpm.engine.decision.parse.ParseException;
import com.torrovo.nxj.bpm.engine.decision.parse.SimpleNode;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* Evaluates condition expressions.
*/

public class Evaluator implements ConditionVisitor
{
	private static Log log = LogFactory.getLog(Evaluator.class);
	/**
	 * Must be set before evaluating any expression that names an operand, because setOperandValue
	 * calls it directly.
	 */
	protected OperandRetriever operandRetriever;
	/**
	 * Holds the failure message recorded during the current walk. While it is non-null, every
	 * visit returns its input unchanged, and evaluate throws once the walk finishes.
	 */
	protected String error;

	/**
	* Sets the operand retriever. Only needs to be called once, or again when you want to use another retriever.
	*/
	public void setOperandRetriever( OperandRetriever or )
	{
		operandRetriever = or;
	}

	/**
	* Parses and evaluates the expression.
	*/
	public boolean evaluate( String s ) throws ParseException, EvaluationException
	{
		// Malformed text surfaces as a ParseException from parse, before any visiting starts.
		return evaluate( new Condition( new StringReader( s ) ) );
	}

	/**
	* Evaluates a condition, using a generated parser.
	*/
	public boolean evaluate( Condition condition ) throws ParseException, EvaluationException
	{
		// Cleared first so that a failure from an earlier evaluation on this instance does not
		// abort this one.
		error = null;

		// Parse the expression
		condition.parse();

		// The fresh holder passed to the top node ends up carrying the final value, and the
		// visitor returns that holder.
		ValueHolder v = ( ValueHolder ) visit( condition.getTopNode(), new ValueHolder() );
		if ( error != null )
			throw new EvaluationException( error );
		return v.booleanValue();
	}

	/**
	* Visit a node.
	*/
	public Object visit( SimpleNode node, Object data )
	{
		// Generic nodes hand the same holder to each child in turn, so the last child's writes
		// win.
		return node.childrenAccept( this, data );
	}

	/**
	* Visit a node.
	*/
	public Object visit( ASTTop node, Object data )
	{
		return node.childrenAccept( this, data );
	}

	/**
	* Visit a node.
	*/
	public Object visit( ASTConditionalExpression node, Object data )
	{
		if ( error != null )
			return data;

		ValueHolder v = ( ValueHolder ) data;
		int n = node.jjtGetNumChildren();

		// This is OR logic: children are tried left to right with the same holder, and the first
		// true result returns at once. Later alternatives, including their operand lookups, are
		// never evaluated; for example, with a = 1, "a == 1 || c == 2" stops after the first
		// child.
		for ( int i = 0; i < n; i++ )
		{
			v = ( ValueHolder ) node.jjtGetChild( i ).jjtAccept( this, v );
			try
			{
				if ( v.booleanValue() )
				{
					return v;
				}
			} catch ( EvaluationException e )
			{
				// A failure records the message and stops the loop, so the error check at the
				// start of each visit cuts off the rest of the tree.
				error = e.getMessage();
				return v;
			} catch ( NullPointerException e )
			{
				error = "NullPointerException occured while evaluating the expression.";
				return v;
			}
		}

		return v;
	}

	/**
	* Visit a node.
	*/
	public Object visit( ASTConditionalAndExpression node, Object data )
	{
		if ( error != null )
			return data;

		ValueHolder v = ( ValueHolder ) data;
		int n = node.jjtGetNumChildren();

		// This is AND logic: the first child that yields false returns immediately, and true is
		// returned only after every child has passed.
		for ( int i = 0; i < n; i++ )
		{
			v = ( ValueHolder ) node.jjtGetChild( i ).jjtAccept( this, v );
			try
			{
				if ( !v.booleanValue() )
				{
					return v;
				}
			} catch ( EvaluationException e )
			{
				error = e.getMessage();
				return v;
			} catch ( NullPointerException e )
			{
				error = "NullPointerException occured while evaluating the expression.";
				return v;
			}
		}

		return v;
	}

	/**
	* Visit a node.
	*/
	public Object visit( ASTRelationalExpression node, Object data )
	{
		if ( error != null )
			return data;

		ValueHolder v = ( ValueHolder ) data;

		String s = node.getRelation();

		// With no relation, the node only wraps one child, which writes straight into v.
		if ( s == null )
		{
			// v should be passed upwards again
			node.jjtGetChild( 0 ).jjtAccept( this, v );
		}
		else
		{
			// We have an operation
			ValueHolder v1 = new ValueHolder();
			// Each side gets its own holder, so the right operand cannot overwrite the left one
			// before they are compared.
			ValueHolder v2 = new ValueHolder();
			node.jjtGetChild( 0 ).jjtAccept( this, v1 );
			node.jjtGetChild( 1 ).jjtAccept( this, v2 );
			try
			{
				v.setBoolean( evaluateRelation( v1, v2, s ) );
			} catch ( EvaluationException e )
			{
				error = e.getMessage();
				System.err.println( error );
				log.error( error );
				return null;
			}
		}

		// The inversion applies after either branch, so it negates a comparison result or the
		// wrapped child's value alike.
		if ( node.isInverted() )
		{
			try
			{
				v.setBoolean( !v.booleanValue() );
			} catch ( EvaluationException e )
			{
				error = e.getMessage();
				return null;
			}
		}

		return v;
	}

	/**
	* Visit a node.
	*/
	public Object visit( ASTExprInParentheses node, Object data )
	{
		if ( error != null )
			return data;

		return node.jjtGetChild( 0 ).jjtAccept( this, data );
	}

	/**
	* Visit a node.
	*/
	public Object visit( ASTAdditiveExpression node, Object data )
	{
		if ( error != null )
			return data;

		// The first operand writes directly into data, which then serves as the running result.
		node.jjtGetChild( 0 ).jjtAccept( this, data );

		if ( node.jjtGetNumChildren() == 1 )
		{
			return data;
		}

		ValueHolder result = ( ValueHolder ) data;
		ValueHolder v;
		List operations = node.getOperations();
		Iterator i = operations.iterator();

		int nextChild = 1;

		try
		{
			// Operators are paired in order with children 1, 2 and so on, and applied left to
			// right. With a = 1, "a - 1 + 2" is computed as (a - 1) + 2, which gives 2. An
			// operator other than + or - leaves the result as it was.
			while ( i.hasNext() )
			{
				v = new ValueHolder();
				node.jjtGetChild( nextChild++ ).jjtAccept( this, v );
				String op = ( String ) i.next();
				if ( op.equals( "+" ) )
					result.add( v );
				else if ( op.equals( "-" ) )
					result.subtract( v );
			}
			return result;
		} catch ( EvaluationException e )
		{
			error = e.getMessage();
			return null;
		}
	}

	/**
	* Visit a node.
	*/
	public Object visit( ASTMultiplicativeExpression node, Object data )
	{
		if ( error != null )
			return data;

		node.jjtGetChild( 0 ).jjtAccept( this, data );

		if ( node.jjtGetNumChildren() == 1 )
		{
			return data;
		}

		ValueHolder result = ( ValueHolder ) data;
		ValueHolder v;
		List operations = node.getOperations();
		Iterator i = operations.iterator();

		int nextChild = 1;

		try
		{
			// The same left-to-right pairing as for addition applies here, so "7 % 3 * 2" is
			// computed as (7 % 3) * 2.
			while ( i.hasNext() )
			{
				v = new ValueHolder();
				node.jjtGetChild( nextChild++ ).jjtAccept( this, v );
				String op = ( String ) i.next();
				if ( op.equals( "*" ) )
					result.multiply( v );
				else if ( op.equals( "/" ) )
					result.divide( v );
				else if ( op.equals( "%" ) )
					result.modulo( v );
			}
			return result;
		} catch ( EvaluationException e )
		{
			error = e.getMessage();
			return null;
		}
	}

	/**
	* Visit a node.
	*/
	public Object visit( ASTPrimaryExpression node, Object data )
	{
		if ( error != null )
			return data;

		return node.jjtGetChild( 0 ).jjtAccept( this, data );
	}

	/**
	* Visit a node.
	*/
	public Object visit( ASTLiteral node, Object data )
	{
		if ( error != null )
			return data;

		String s = node.getValue();

		// A null value means the literal is carried by its child; otherwise the text is stored as
		// a string.
		if ( s == null )
		{
			return node.jjtGetChild( 0 ).jjtAccept( this, data );
		}
		else
		{
			ValueHolder v = ( ValueHolder ) data;
			v.setString( s );
			return v;
		}
	}

	/**
	* Visit a node.
	*/
	public Object visit( ASTSignedNumericLiteral node, Object data )
	{
		if ( error != null )
			return data;

		// The child first fills data with the unsigned number, which is then negated in place. For
		// example, "-5" becomes LONG 5 and then LONG -5; holders of any other type are left
		// unchanged.
		node.jjtGetChild( 0 ).jjtAccept( this, data );

		if ( node.isNegative() )
		{
			try
			{
				ValueHolder v = ( ValueHolder ) data;
				switch ( v.getType() )
				{
					case ValueHolder.LONG:
						v.setLong( -v.longValue() );
						break;
					case ValueHolder.DOUBLE:
						v.setDouble( -v.doubleValue() );
						break;
				}
			} catch ( EvaluationException e )
			{
				error = e.getMessage();
				return null;
			}

		}
		return data;
	}

	/**
	* Visit a node.
	*/
	public Object visit( ASTNumericLiteral node, Object data )
	{
		if ( error != null )
			return data;

		ValueHolder v = ( ValueHolder ) data;
		setNumericValue( node, v );
		return v;
	}

	/**
	* Visit a node.
	*/
	public Object visit( ASTOperandName node, Object data )
	{
		if ( error != null )
			return data;

		ValueHolder v = ( ValueHolder ) data;

		try
		{
			// The retriever fills v in place; its EvaluationException becomes the recorded error
			// instead of propagating.
			setOperandValue( node.getLabel(), v );
			return v;
		} catch ( EvaluationException e )
		{
			error = e.getMessage();
			return null;
		}
	}

	/**
	* Evaluates a relation.
	*/
	protected boolean evaluateRelation( ValueHolder operand1, ValueHolder operand2, String operation )
		throws EvaluationException
	{
		// "=" and "==" mean the same thing, and "!=" is the negation of equalTo. An unrecognised
		// operator yields false rather than an error.
		if ( operation.equals( "=" ) || operation.equals( "==" ) )
		{
			return operand1.equalTo( operand2 );
		}
		else if ( operation.equals( "<" ) )
		{
			return operand1.lessThan( operand2 );
		}
		else if ( operation.equals( "<=" ) )
		{
			return operand1.lessOrEqual( operand2 );
		}
		else if ( operation.equals( ">" ) )
		{
			return operand1.greaterThan( operand2 );
		}
		else if ( operation.equals( ">=" ) )
		{
			return operand1.greaterOrEqual( operand2 );
		}
		else if ( operation.equals( "!=" ) )
		{
			return !operand1.equalTo( operand2 );
		}
		else
		{
			return false;
		}
	}

	/**
	* Uses the OperandRetriever to get the operands value.
	*/
	protected void setOperandValue( String operand, ValueHolder val ) throws EvaluationException
	{
		operandRetriever.retrieveOperand( operand, val );
	}

	/**
	* Sets the appropriate value.
	*/
	protected void setNumericValue( ASTNumericLiteral numericLiteral, ValueHolder v )
	{
		// A literal type other than LONG or DOUBLE leaves v as it was.
		switch ( numericLiteral.getType() )
		{
			case ASTNumericLiteral.LONG:
				v.setLong( numericLiteral.longValue() );
				break;
			case ASTNumericLiteral.DOUBLE:
				v.setDouble( numericLiteral.doubleValue() );
				break;
		}
	}
}
