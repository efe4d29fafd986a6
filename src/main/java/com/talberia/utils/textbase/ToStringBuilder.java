/*
 * Builds text like Name [a=1,b=x] by writing comma-separated name=value pairs to an Appendable.
 * toString wraps that text with the name. The primitive overloads box their values and pass
 * through the Object overload, which holds the null and comma rules.
 */
package com.talberia.utils.textbase;

import java.io.IOException;

public class ToStringBuilder implements ToString{
    private final String name;
    private final boolean irgnoreNull;
    private boolean appendcomma;
    private final Appendable appender;
    @Override
    public String toString(){
        // Depends on the appender's toString returning its content, as StringBuilder's does.
        return String.format("%1$s [%2$s]", name,appender.toString());
    }
    public String getName(){
        return name;
    }
    public ToStringBuilder(String name, boolean irgnoreNull){
        this(name,irgnoreNull,new StringBuilder());
    }
    public ToStringBuilder(String name,boolean irgnoreNull, Appendable appender){
        this.name=name;
        this.irgnoreNull=irgnoreNull;
        this.appender=appender;
    }
    /* (non-Javadoc)
     * @see com.talberia.utils.textbase.ToString#appendField(java.lang.String, int)
     */
    @Override
    public ToString appendField(String fieldname, int value){
        appendField(fieldname,new Integer(value));
        return this;
    }
    /* (non-Javadoc)
     * @see com.talberia.utils.textbase.ToString#appendField(java.lang.String, double)
     */
    @Override
    public ToString appendField(String fieldname, double value){
        appendField(fieldname,new Double(value));
        return this;
    }
    /* (non-Javadoc)
     * @see com.talberia.utils.textbase.ToString#appendField(java.lang.String, java.lang.Object)
     */
    @Override
    public ToString appendField(String fieldname, Object value){
        // Nulls are dropped only when irgnoreNull is set. Otherwise they go to StringUtil.toString
        // like any value.
        if (value==null && irgnoreNull)
            return this;
        try {
        // The flag writes a comma before every field except the first one written. Skipped nulls
        // leave it unchanged, so no stray commas appear.
        if (appendcomma)
            appender.append(",");
        else
            appendcomma=true;
        } catch (IOException ignored) {
        }
        try {
            appender.append(fieldname).append("=").append(StringUtil.toString(value));
           } catch (IOException ignored) {
           }

        return this;
    }
    @Override
    public ToString appendField(String fieldname, long value) {
	appendField(fieldname,new Long(value));
	return this;
    }
	public boolean isIrgnoreNull() {
		return irgnoreNull;
	}
}
