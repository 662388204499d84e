package com.torrovo.nxj.bpm.engine.decision.parse;

/**
 * Token literal values and constants.
 */
public interface ConditionConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int LPAREN = 6;
  /** RegularExpression Id. */
  int RPAREN = 7;
  /** RegularExpression Id. */
  int GT = 8;
  /** RegularExpression Id. */
  int LT = 9;
  /** RegularExpression Id. */
  int EQ = 10;
  /** RegularExpression Id. */
  int LE = 11;
  /** RegularExpression Id. */
  int GE = 12;
  /** RegularExpression Id. */
  int NE = 13;
  /** RegularExpression Id. */
  int LOG_AND = 14;
  /** RegularExpression Id. */
  int LOG_OR = 15;
  /** RegularExpression Id. */
  int LOG_NOT = 16;
  /** RegularExpression Id. */
  int PLUS = 17;
  /** RegularExpression Id. */
  int MINUS = 18;
  /** RegularExpression Id. */
  int STAR = 19;
  /** RegularExpression Id. */
  int SLASH = 20;
  /** RegularExpression Id. */
  int BIT_AND = 21;
  /** RegularExpression Id. */
  int BIT_OR = 22;
  /** RegularExpression Id. */
  int BIT_NOT = 23;
  /** RegularExpression Id. */
  int XOR = 24;
  /** RegularExpression Id. */
  int MOD = 25;
  /** RegularExpression Id. */
  int LSHIFT = 26;
  /** RegularExpression Id. */
  int RSIGNEDSHIFT = 27;
  /** RegularExpression Id. */
  int RUNSIGNEDSHIFT = 28;
  /** RegularExpression Id. */
  int DOTDOTSLASH = 29;
  /** RegularExpression Id. */
  int DOTSLASH = 30;
  /** RegularExpression Id. */
  int START_VARIABLE = 31;
  /** RegularExpression Id. */
  int END_VARIABLE = 32;
  /** RegularExpression Id. */
  int LETTER = 33;
  /** RegularExpression Id. */
  int EXTLET = 34;
  /** RegularExpression Id. */
  int CJK = 35;
  /** RegularExpression Id. */
  int HANGUL = 36;
  /** RegularExpression Id. */
  int OTHER = 37;
  /** RegularExpression Id. */
  int DIGIT = 38;
  /** RegularExpression Id. */
  int HEXDIGIT = 39;
  /** RegularExpression Id. */
  int OCTDIGIT = 40;
  /** RegularExpression Id. */
  int STRING_LITERAL = 41;
  /** RegularExpression Id. */
  int DOUBLE_QUOTED = 42;
  /** RegularExpression Id. */
  int SINGLE_QUOTED = 43;
  /** RegularExpression Id. */
  int INTEGER_LITERAL = 44;
  /** RegularExpression Id. */
  int DECIMAL_LITERAL = 45;
  /** RegularExpression Id. */
  int HEX_LITERAL = 46;
  /** RegularExpression Id. */
  int OCT_LITERAL = 47;
  /** RegularExpression Id. */
  int FLOATING_POINT_LITERAL = 48;
  /** RegularExpression Id. */
  int EXPONENT = 49;
  /** RegularExpression Id. */
  int SYMBOL = 50;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\f\"",
    "\"(\"",
    "\")\"",
    "\">\"",
    "\"<\"",
    "<EQ>",
    "\"<=\"",
    "\">=\"",
    "\"!=\"",
    "<LOG_AND>",
    "<LOG_OR>",
    "<LOG_NOT>",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\"/\"",
    "\"&\"",
    "\"|\"",
    "\"~\"",
    "\"^\"",
    "\"%\"",
    "\"<<\"",
    "\">>\"",
    "\">>>\"",
    "\"../\"",
    "\"./\"",
    "\"${\"",
    "\"}\"",
    "<LETTER>",
    "<EXTLET>",
    "<CJK>",
    "<HANGUL>",
    "<OTHER>",
    "<DIGIT>",
    "<HEXDIGIT>",
    "<OCTDIGIT>",
    "<STRING_LITERAL>",
    "<DOUBLE_QUOTED>",
    "<SINGLE_QUOTED>",
    "<INTEGER_LITERAL>",
    "<DECIMAL_LITERAL>",
    "<HEX_LITERAL>",
    "<OCT_LITERAL>",
    "<FLOATING_POINT_LITERAL>",
    "<EXPONENT>",
    "<SYMBOL>",
  };

}
