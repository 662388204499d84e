/*
 * Holds one dynamically typed value (string, long, double, boolean or none) and converts, compares
 * and combines such values when conditions are evaluated. A type tag set by the last setter
 * decides which field is live and how each accessor converts it. Binary comparisons and arithmetic
 * first pick a common type with resolveType, then read both operands through the accessor for that
 * type, so a string can take part in numeric work if it parses. Arithmetic methods overwrite this
 * holder in place and may change its type, while the argument is left untouched.
 */
package com.torrovo.nxj.bpm.engine.decision;

/**
 * Helper class to manage values defined in conditions.
 */
public class ValueHolder {
    /**
     * Type tags stored in type. NONE is the state of a fresh holder, whose accessors then give "",
     * 0, 0.0 or false.
     */
    public static final int NONE = 0;
    public static final int STRING = 1;
    public static final int LONG = 2;
    public static final int DOUBLE = 3;
    public static final int BOOLEAN = 4;
    
    /**
     * Only the field matching this tag is meaningful; setters change the tag but leave the other
     * fields holding their earlier values.
     */
    protected int type = NONE;
    protected String stringValue;
    protected long longValue;
    protected double doubleValue;
    protected boolean booleanValue;
    protected String error;
    
    public void setString(String string) {
        stringValue = string;
        type = STRING;
    }
    
    public void setLong(long longValue) {
        this.longValue = longValue;
        type = LONG;
    }

    public void setDouble(double doubleValue) {
        this.doubleValue = doubleValue;
        type = DOUBLE;
    }    

    public void setBoolean(boolean booleanValue) {
        this.booleanValue = booleanValue;
        type = BOOLEAN;
    }
    
    public int getType() { return type; }

    /**
     * Never throws. Numbers render with Java's default formatting, so a DOUBLE of 2 gives "2.0",
     * and a BOOLEAN gives "true" or "false". A STRING set to null comes back as null.
     */
    public String stringValue() {
        switch(type) {
            case NONE:
                return "";
                
            case STRING:
                return stringValue;
                
            case LONG:
                return Long.toString(longValue);
                
            case DOUBLE:
                return Double.toString(doubleValue);
                
            case BOOLEAN:
                return Boolean.toString(booleanValue);
                
            default:
                return "";
        }
    }
    
    /**
     * Converts the live value to long and throws EvaluationException for a nonblank string that
     * Long.parseLong rejects.
     */
    public long longValue() throws EvaluationException {
        switch(type) {
        case NONE:
            return 0L;
                
        case STRING:
            long value = 0;
            if (stringValue == null || stringValue.trim().length() == 0) {
                // a blank string counts as zero
            }
            else {
                try {
                    // The text is not trimmed here, so " 12" and "1.5" both raise "Not a number",
                    // while "12" gives 12.
                    value = Long.parseLong(stringValue);
                }
                catch(NumberFormatException e) {
                    throw new EvaluationException("Not a number: " + stringValue); 
                }
            }
            return value;                
            
        case LONG:
            return longValue;
            
        case DOUBLE:
            // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
            return (long) doubleValue;
            
        case BOOLEAN:
            return (booleanValue ? 1 : 0);
            
        default:
            throw new EvaluationException("Unknown type ID: " + type); 
        }
    }

    public double doubleValue() throws EvaluationException {
        switch(type) {
        case NONE:
            return 0.0;
                
        case STRING:
            double value = 0;
            if (stringValue == null || stringValue.trim().length() == 0) {
                // a blank string counts as zero
            }
            else {
                try {
                    // Double.parseDouble ignores surrounding white space itself, so " 1.5" gives
                    // 1.5 here even though longValue rejects it.
                    value = Double.parseDouble(stringValue);
                }
                catch(NumberFormatException e) {
                    throw new EvaluationException("Not a number: " + stringValue); 
                }
            }
            return value;                
            
        case LONG:
            return longValue;
            
        case DOUBLE:
            return doubleValue;
            
        case BOOLEAN:
            return (booleanValue ? 1.0 : 0.0);
            
        default:
            throw new EvaluationException("Unknown type ID: " + type); 
        }
    }

    public boolean booleanValue() throws EvaluationException {
        switch(type) {
        case NONE:
            return false;
                
        case STRING:
            // Only "true" or "yes", in any letter case, count as true; "1" or "on" give false.
            if ((stringValue != null) && (stringValue.trim().length() > 0)) 
                return stringValue.equalsIgnoreCase("true") || stringValue.equalsIgnoreCase("yes");
            else
                return false;
            
        case LONG:
            return (longValue != 0);
            
        case DOUBLE:
            return (doubleValue != 0.0D);
            
        case BOOLEAN:
            return booleanValue;
            
        default:
            throw new EvaluationException("Unknown type ID: " + type); 
        }
    }
    
    /**
     * Compares after promoting both sides to a common type. A STRING "5" and a LONG 5 resolve to
     * LONG and are equal, while STRING "5.0" against STRING "5" compares the text and is not
     * equal.
     */
    public boolean equalTo(ValueHolder that) throws EvaluationException {
        
        int testType = resolveType(getType(), that.getType());
        
        switch(testType) {
            case NONE:
                switch(that.getType()) {
                    case NONE:
                        return true;

                    case STRING:
                        return that.stringValue().equals("");
                        
                    case LONG:
                        return (that.longValue() == 0);
                        
                    case DOUBLE:
                        return (that.doubleValue() == 0);
       
                    default:
                        return false;
                }
                
            case STRING:
                return stringValue().equals(that.stringValue());

            case LONG:
                return (longValue() == that.longValue());
               
            case DOUBLE:
                return (doubleValue() == that.doubleValue());
                
            case BOOLEAN:
                return (booleanValue() == that.booleanValue());
                
            default:
                throw new EvaluationException("Unknown type ID: " + type);
        }
    }
    
    public boolean lessThan(ValueHolder that) throws EvaluationException {
        int testType = resolveType(getType(), that.getType());
        
        switch(testType) {
            case NONE:
                switch(that.getType()) {
                    case NONE:
                        return false;

                    case STRING:
                        return ! that.stringValue().equals("");         // blank is false, nonblank is true
                        
                    case LONG:
                        return (0 < that.longValue());
                        
                    case DOUBLE:
                        return (0.0 < that.doubleValue());
                        
                    default:
                        return false;
                }
                
            case STRING:
                // The comparison is lexicographic by UTF-16 code units, so "10" is less than "9".
                return (stringValue().compareTo(that.stringValue()) < 0);
               
            case LONG:
                return (longValue() < that.longValue());
               
            case DOUBLE:
                return (doubleValue() < that.doubleValue());
                
            case BOOLEAN:
                // Booleans are compared as 0 and 1 through longValue, so only false < true holds.
                return (longValue() < that.longValue());    // false < true
                
            default:
                throw new EvaluationException("Unknown type ID: " + type);
        }
    }

    /**
     * Runs equalTo first and calls lessThan only when the values differ; an EvaluationException
     * from either one propagates.
     */
    public boolean lessOrEqual(ValueHolder that) throws EvaluationException {
        return equalTo(that) || lessThan(that);
    }

    public boolean greaterThan(ValueHolder that) throws EvaluationException {
        int testType = resolveType(getType(), that.getType());
        
        switch(testType) {
            case NONE:
                switch(that.getType()) {
                    case NONE:
                        return false;

                    case STRING:
                        return that.stringValue().equals("");
                        
                    case LONG:
                        return (0 > that.longValue());
                        
                    case DOUBLE:
                        return (0.0 > that.doubleValue());
                        
                    default:
                        return false;
                }
                
            case STRING:
                return (stringValue().compareTo(that.stringValue()) > 0);
               
            case LONG:
                return (longValue() > that.longValue());
               
            case DOUBLE:
                return (doubleValue() > that.doubleValue());
                
            case BOOLEAN:
                return (longValue() > that.longValue());    // false < true
                
            default:
                throw new EvaluationException("Unknown type ID: " + type);
        }
    }
    
    public boolean greaterOrEqual(ValueHolder that) throws EvaluationException {
        return equalTo(that) || greaterThan(that);
    }
        
    /**
     * Replaces this value with the sum in the common type. Two STRING values concatenate, "2" plus
     * LONG 3 parses to LONG 5, and two BOOLEAN true values become LONG 2, so the result type may
     * differ from both inputs.
     */
    public void add(ValueHolder that) throws EvaluationException {
        int newType = resolveType(getType(), that.getType());

        switch(newType) {
            case NONE:
                // Only the tag is reset; the stored fields keep whatever they held.
                type = NONE;
                break;
                
            case STRING:
                // A BOOLEAN argument also lands here, as text: "a" plus true gives "atrue".
                setString(stringValue() + that.stringValue());
                break;
                
            case LONG:
                setLong(longValue() + that.longValue());
                break;
                
            case DOUBLE:
                setDouble(doubleValue() + that.doubleValue());
                break;
                
            case BOOLEAN:
                setLong(longValue() + that.longValue());
                break;
                
            default:
                throw new EvaluationException("Unknown type ID: " + newType);
        }        
    }
    
    /**
     * Unlike add, two strings are subtracted as doubles, so "5" minus "2" yields DOUBLE 3.0 and
     * nonnumeric text throws EvaluationException.
     */
    public void subtract(ValueHolder that) throws EvaluationException {
        int newType = resolveType(getType(), that.getType());

        switch(newType) {
            case NONE:
                type = NONE;
                break;
                
            case STRING:
                setDouble(doubleValue() - that.doubleValue());
                break;
                
            case LONG:
                setLong(longValue() - that.longValue());
                break;
                
            case DOUBLE:
                setDouble(doubleValue() - that.doubleValue());
                break;
                
            case BOOLEAN:
                setLong(longValue() - that.longValue());
                break;
                
            default:
                throw new EvaluationException("Unknown type ID: " + newType);
        }        
    }
    
    public void multiply(ValueHolder that) throws EvaluationException {
        int newType = resolveType(getType(), that.getType());

        switch(newType) {
            case NONE:
                type = NONE;
                break;
                
            case STRING:
                setDouble(doubleValue() * that.doubleValue());
                break;
                
            case LONG:
                // Long multiplication wraps silently on overflow, as Java long arithmetic does.
                setLong(longValue() * that.longValue());
                break;
                
            case DOUBLE:
                setDouble(doubleValue() * that.doubleValue());
                break;
                
            case BOOLEAN:
                setLong(longValue() * that.longValue());
                break;
                
            default:
                throw new EvaluationException("Unknown type ID: " + newType);
        }        
    }

    /**
     * Every branch divides as doubles and stores a DOUBLE, so LONG 7 over LONG 2 gives 3.5. A zero
     * divisor yields infinity or NaN under floating-point rules rather than an exception.
     */
    public void divide(ValueHolder that) throws EvaluationException {
        int newType = resolveType(getType(), that.getType());

        switch(newType) {
            case NONE:
                type = NONE;
                break;
                
            case STRING:
                setDouble(doubleValue() / that.doubleValue());
                break;
                
            case LONG:
                setDouble(doubleValue() / that.doubleValue());
                break;
                
            case DOUBLE:
                setDouble(doubleValue() / that.doubleValue());
                break;
                
            case BOOLEAN:
                setDouble(doubleValue() / that.doubleValue());
                break;
                
            default:
                throw new EvaluationException("Unknown type ID: " + newType);
        }        
    }

    /**
     * Uses the floating-point remainder only when the common type is DOUBLE (7.5 % 2 gives 1.5).
     * Every other pairing, including strings and NONE, is reduced through longValue and stored as
     * LONG, where the sign follows the dividend (-7 % 3 gives -1).
     */
    public void modulo(ValueHolder that) throws EvaluationException {
        if (resolveType(getType(), that.getType()) == DOUBLE) {
            setDouble(doubleValue() % that.doubleValue());
        } else if (that.longValue() == 0) {
            throw new EvaluationException("Division by zero");
        } else {
            setLong(longValue() % that.longValue());
        }
    }
    
    /**
     * Picks the common type for a binary operation. Equal types stay as they are, then DOUBLE wins
     * over everything, then LONG, and BOOLEAN yields to the other side. So STRING with DOUBLE
     * gives DOUBLE, BOOLEAN with STRING gives STRING, and NONE with STRING gives STRING. NONE
     * results only when both are NONE or when one is NONE and the other BOOLEAN.
     */
    protected int resolveType(int type1, int type2) {
        if (type1 == type2) {
            return type1;
        }
        
        if (type1 == DOUBLE || type2 == DOUBLE)
            return DOUBLE;
        
        if (type1 == LONG || type2 == LONG)
            return LONG;
        
        // boolean vs nonboolean resolves to nonboolean
        if (type1 == BOOLEAN)
            return type2;
        if (type2 == BOOLEAN)
            return type1;
        
        return STRING;
    }
}
