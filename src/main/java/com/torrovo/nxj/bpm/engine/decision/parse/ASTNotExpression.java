/*
 * Tree node for a not expression; ConditionVisitor has no overload for this type, so jjtAccept
 * resolves to visit(SimpleNode, ...).
 */
package com.torrovo.nxj.bpm.engine.decision.parse;

public class ASTNotExpression extends SimpleNode {
    public ASTNotExpression(int id) {
        super(id);
    }

    public ASTNotExpression(Condition p, int id) {
        super(p, id);
    }

    public Object jjtAccept(ConditionVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
