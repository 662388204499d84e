/*
 * Visitor contract with one visit overload per tree node class plus a SimpleNode catch-all; each
 * node's jjtAccept picks an overload by its static type and returns the result.
 */
package com.torrovo.nxj.bpm.engine.decision.parse;

public interface ConditionVisitor
{
  /**
   * data is an opaque value passed from jjtAccept to the visitor.
   */
  public Object visit(ASTTop node, Object data);
    
    public Object visit(ASTConditionalExpression node, Object data);

    public Object visit(ASTConditionalAndExpression node, Object data);

    public Object visit(ASTRelationalExpression node, Object data);

    public Object visit(ASTAdditiveExpression node, Object data);

    public Object visit(ASTMultiplicativeExpression node, Object data);

    public Object visit(ASTPrimaryExpression node, Object data);

    public Object visit(ASTExprInParentheses node, Object data);

    public Object visit(ASTLiteral node, Object data);

    public Object visit(ASTSignedNumericLiteral node, Object data);

    public Object visit(ASTNumericLiteral node, Object data);

    public Object visit(ASTOperandName node, Object data);

    /**
     * Chosen at compile time for any SimpleNode subclass without its own overload, such as
     * ASTNotExpression.
     */
    public Object visit(SimpleNode node, Object data);
}
