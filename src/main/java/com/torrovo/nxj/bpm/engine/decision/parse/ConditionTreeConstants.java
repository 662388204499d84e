/*
 * Numeric ids for each kind of condition tree node, with a parallel array of their names.
 */
package com.torrovo.nxj.bpm.engine.decision.parse;

public interface ConditionTreeConstants
{
  /**
   * Ids run from 0 to 11 with no gaps, so each id is an index into jjtNodeName.
   */
  public int JJTTOP = 0;
  public int JJTCONDITIONALEXPRESSION = 1;
  public int JJTCONDITIONALANDEXPRESSION = 2;
  public int JJTRELATIONALEXPRESSION = 3;
  public int JJTADDITIVEEXPRESSION = 4;
  public int JJTMULTIPLICATIVEEXPRESSION = 5;
  public int JJTPRIMARYEXPRESSION = 6;
  public int JJTEXPRINPARENTHESES = 7;
  public int JJTLITERAL = 8;
  public int JJTSIGNEDNUMERICLITERAL = 9;
  public int JJTNUMERICLITERAL = 10;
  public int JJTOPERANDNAME = 11;


    /**
     * Order must match the ids above, e.g. jjtNodeName[JJTLITERAL] is jjtNodeName[8], "Literal";
     * the array reference is final but its elements can still be reassigned.
     */
    public String[] jjtNodeName = {
        "Top",
        "ConditionalExpression",
        "ConditionalAndExpression",
        "RelationalExpression",
        "AdditiveExpression",
        "MultiplicativeExpression",
        "PrimaryExpression",
        "ExprInParentheses",
        "Literal",
        "SignedNumericLiteral",
        "NumericLiteral",
        "OperandName",
    };
}
