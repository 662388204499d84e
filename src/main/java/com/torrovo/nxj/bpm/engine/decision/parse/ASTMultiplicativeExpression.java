/*
 * Tree node that records the operator strings of a multiplicative expression in the order
 * addOperation receives them.
 */
package com.torrovo.nxj.bpm.engine.decision.parse;

import java.util.ArrayList;
import java.util.List;

public class ASTMultiplicativeExpression extends SimpleNode {
    public ASTMultiplicativeExpression(int id) {
        super(id);
    }

    public ASTMultiplicativeExpression(Condition p, int id) {
        super(p, id);
    }

    public Object jjtAccept(ConditionVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
    
    /**
     * Created on the first addOperation, so it is null for a node that never got one; duplicate
     * operators are kept.
     */
    protected List operations;
    
    public void addOperation(String operation) {
        if (operations == null) {
            operations = new ArrayList();
        }
        operations.add(operation);
    }
    
    /**
     * Returns the field itself, so callers see later additions and can change the list.
     */
    public List getOperations() { return operations; }
}
