package com.torrovo.nxj.bpm.engine.decision.parse;

public class ASTOperandName extends SimpleNode {
    public ASTOperandName(int id) {
        super(id);
    }

    public ASTOperandName(Condition p, int id) {
        super(p, id);
    }

    public Object jjtAccept(ConditionVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
    
    protected StringBuffer buf = new StringBuffer();
    
    /**
     * Adds white space if appropriate between two operand name tokens.
     * 
     * @param t Next operand name token to add onto the right of the operand name.
     */
    public void addToken(String t) {
        if (buf.length() > 0) {
            if (buf.charAt(buf.length() - 1) != '/' && ! t.endsWith("/")) {
                buf.append(" ");
            }
        }
        buf.append(t);
    }
    
    public String getLabel() { return buf.toString(); }
}
