/*
 * Tree node for a parenthesized expression that adds no state; jjtAccept dispatches to
 * visit(ASTExprInParentheses, ...).
 */
package com.torrovo.nxj.bpm.engine.decision.parse;

public class ASTExprInParentheses extends SimpleNode {
    public ASTExprInParentheses(int id) {
        super(id);
    }

    public ASTExprInParentheses(Condition p, int id) {
        super(p, id);
    }

    public Object jjtAccept(ConditionVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
