package com.torrovo.nxj.bpm.engine.decision;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple operand retriever used by the test main program.
 * 
 * @see TestMain
 */

public class TestOperandRetriever implements OperandRetriever
{
    protected Map map = new HashMap();

    public void setValue( String operand, String value )
    {
        map.put( operand, value );
    }

    /**
     * Called when the evaluator needs the value of an operand.
     * 
     * @param operandName
     *            the name of the operand.
     * @param v
     *            the value holder.
     */

    public void retrieveOperand( String operandName, ValueHolder v )
            throws EvaluationException
    {
        String s = ( String ) map.get( operandName );
        if ( s == null )
            throw new EvaluationException( "Operand not found: " + operandName );
        boolean parsed = false;
        try
        {
            v.setLong( Long.parseLong( s ) );
            parsed = true;
        } catch ( NumberFormatException e )
        {
            // It's not a long.
        }
        if ( !parsed )
        {
            try
            {
                v.setDouble( Double.parseDouble( s ) );
            } catch ( NumberFormatException e )
            {
                // It's not a double.
                // Let's treat it like a string.
                v.setString( s );
            }
        }
    }
}
