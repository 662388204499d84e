/*
 * Runs an interactive loop that reads one expression per line from standard input. For each line
 * it parses the expression, dumps the parse tree, and evaluates it against fixed operands a = 1, b
 * = 2.2 and c = "foo", printing the result or the kind of failure. A blank line or end of input
 * ends the program.
 */
package com.torrovo.nxj.bpm.engine.decision;

import com.torrovo.nxj.bpm.engine.decision.parse.Condition;
import com.torrovo.nxj.bpm.engine.decision.parse.ParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;

public class TestMain
{
	public static void main( String[] args )
	{
		LineNumberReader lnr = new LineNumberReader( new InputStreamReader( System.in ) );

		while ( true )
		{
			String expr = null;
			try
			{
				expr = lnr.readLine();
			} catch ( IOException e )
			{
				e.printStackTrace();
				break;
			}
			// A blank or whitespace-only line ends the session, as does end of input.
			if ( expr == null || expr.trim().length() == 0 )
			{
				break;
			}

			Condition condition = new Condition( new StringReader( expr ) );

			// A fresh retriever and evaluator are built for every line, so the operand values are
			// echoed again each time.
			TestOperandRetriever or = new TestOperandRetriever();
			setValue( or, "a", "1" );
			setValue( or, "b", "2.2" );
			setValue( or, "c", "foo" );

			Evaluator eval = new Evaluator();
			eval.setOperandRetriever( or );

			try
			{
				// The condition is parsed here so that the tree can be dumped before evaluate
				// runs.
				condition.parse();
				condition.dump();
				System.out.println( "Parsed OK" );
				System.out.println( "Result = " + eval.evaluate( condition ) );
			} catch ( ParseException e )
			{
				System.out.println( e.getMessage() );
				System.out.println( "Parse exception" );
			} catch ( EvaluationException ee )
			{
				System.out.println( ee.getMessage() );
				System.out.println( "Evaluation exception" );
			} catch ( Exception e )
			{
				System.out.println( "Oops." );
				System.out.println( e.getMessage() );
				e.printStackTrace();
			}
		}

		System.exit( 0 );
	}

	private static void setValue( TestOperandRetriever or, String operand, String value )
	{
		System.out.println( operand + " = " + value );
		// The flush sends the echoed value to standard output at once.
		System.out.flush();
		or.setValue( operand, value );
	}
}
