/*
 * Tree node holding a number parsed from text as either a long or a double, with type telling
 * which setter ran last.
 */
package com.torrovo.nxj.bpm.engine.decision.parse;

public class ASTNumericLiteral extends SimpleNode {
    public ASTNumericLiteral(int id) {
        super(id);
    }

    public ASTNumericLiteral(Condition p, int id) {
        super(p, id);
    }

    public Object jjtAccept(ConditionVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public static final int NONE = 0;
    public static final int LONG = 1;
    public static final int DOUBLE = 2;
    
    /**
     * Stays NONE until a setter succeeds; a parse failure throws before type changes.
     */
    protected int type = NONE;
    protected long longValue = 0L;
    protected double doubleValue = 0.0;
    
    /**
     * For example "42" sets longValue to 42 and type to LONG, while "4.2" throws
     * NumberFormatException.
     */
    public void setLong(String s) {
        longValue = Long.parseLong(s);
        type = LONG;
    }
    
    public long longValue() { return longValue; }
    
    /**
     * The long field keeps its earlier value, so callers should read the field that matches
     * getType.
     */
    public void setDouble(String s) {
        doubleValue = Double.parseDouble(s);
        type = DOUBLE;
    }
    
    public double doubleValue() { return doubleValue; }
    
    public int getType() { return type; }
}
