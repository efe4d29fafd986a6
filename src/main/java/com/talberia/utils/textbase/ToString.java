/*
 * Contract for describing an object field by field, with each call returning the builder so calls
 * chain.
 */
package com.talberia.utils.textbase;

public interface ToString {
    public ToString appendField(String fieldname, int value);
    public ToString appendField(String fieldname, long value);
    public ToString appendField(String fieldname, double value);
    public ToString appendField(String fieldname, Object value);
}
