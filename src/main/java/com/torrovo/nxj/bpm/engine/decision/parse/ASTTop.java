/*
 * Tree node named Top in jjtNodeName; it adds no state and dispatches to visit(ASTTop, ...).
 */
package com.torrovo.nxj.bpm.engine.decision.parse;

public class ASTTop extends SimpleNode {
    public ASTTop(int id) {
        super(id);
    }

    public ASTTop(Condition p, int id) {
        super(p, id);
    }

    public Object jjtAccept(ConditionVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
