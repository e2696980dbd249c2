/*
 * Bit values for ParamItem flags, combinable with bitwise OR.
 */
package com.cydaren.incometax;

public class ParamFlag {
    public static final int READONLY = 1;
    public static final int CHECKBOX  = 2;

    public static final int QTY = 4;
}
