/*
 * Assembles regular-expression strings for separator-delimited records by appending field patterns
 * in order. Each field can be wrapped in a capturing group and followed by the separator. The
 * separator is fixed at construction and also shapes the string-field patterns, which match runs
 * of non-separator characters. The static helpers build a whole record pattern from group flags,
 * and toString returns the text for java.util.regex.Pattern.
 */
package com.talberia.utils.textbase;

import java.util.regex.Pattern;

public class PatternBuilder {
    /**
     * Escaped because a bare vertical bar means alternation in a regex.
     */
    public final static String VERTICAL_SLASH_FIELD_SEPARATE="\\|";
    public final static String COMMA_FIELD_SEPARATE=",";
    public final static String SEMICOLON_FIELD_SEPARATE=";";
    public final static String FILED_EMPTY = "";
    public final static String FILED_DATETIME_REQUIRED="[0-9/:]+";
    public final static String FILED_DATETIME_OPTIONAL="[0-9/:]*";
    public final static String FILED_MSISDN_REQUIRED="[0-9\\+]+";
    public final static String FILED_MSISDN_OPTIONAL="[0-9\\+]*";
    public final static String FILED_INTEGER_REQUIRED="[0-9\\+\\-]+";
    public final static String FILED_INTEGER_OPTIONAL="[0-9\\+\\-]*";
    public final static String FILED_DOUBLE_REQUIRED="[.0-9\\+\\-]+";
    public final static String FILED_DOUBLE_OPTIONAL="[.0-9\\+\\-]*";
    public final String FILED_STRING_REQUIRED;
    public final String FILED_STRING_OPTIONAL;
    public final static String FILED_ANY_OPTIONAL=".*";
    private final String field_separate;
    
    private final StringBuilder builder;
    public PatternBuilder(String field_separate){
        this.field_separate=field_separate;
        this.builder=new StringBuilder();
        // The separator is placed inside a negated character class, so it must be a single
        // character or escape.
        FILED_STRING_REQUIRED="[^"+this.field_separate+"]+";
        FILED_STRING_OPTIONAL="[^"+this.field_separate+"]*";
    }
    /**
     * Returns this so calls chain, and the order of calls is the order of fields.
     */
    public PatternBuilder append(String field_pattern,boolean group, boolean append_seprate){
        if (group)
            builder.append('(');
        builder.append(field_pattern);
        if (group)
            builder.append(')');
        if (append_seprate)
            builder.append(field_separate);
        return this;
    }
    public String toString(){
        return builder.toString();
    }
    /**
     * Pattern: (FILED_STRING_OPTIONAL)|(FILED_STRING_OPTIONAL)| ... where
     * every field, the last one included, is followed by field_separate
     * @param field_separate
     * @param groups whether each field is a capturing group
     */
    public static String closePattern(String field_separate,boolean ...groups){
        PatternBuilder pattern=new PatternBuilder(field_separate);
        for (int i=0;i<groups.length;i++){
            // Every field gets a trailing separator, so three flags give (x)|(x)|(x)| and a full
            // match needs a separator after the last field too.
            pattern.append(pattern.FILED_STRING_OPTIONAL, groups[i], true);
        }
        return pattern.toString();
    }
    /**
     * Pattern: (FILED_STRING_OPTIONAL)|...|(FILED_ANY_OPTIONAL) 
     * @param field_separate
     * @param groups whether each field is a capturing group, the last one
     *            for FILED_ANY_OPTIONAL
     */
    public static String openPattern(String field_separate,boolean ...groups){
        PatternBuilder pattern=new PatternBuilder(field_separate);
        
        // All but the last flag give string fields. The last becomes .* with no separator, so it
        // absorbs the rest of the line, separators included.
        for (int i=0;i<groups.length-1;i++){
            pattern.append(pattern.FILED_STRING_OPTIONAL, groups[i], true);
        }
        // With no flags, the pattern stays empty.
        if (groups.length>0)
        pattern.append(FILED_ANY_OPTIONAL, groups[groups.length-1], false);
        return pattern.toString();
    }
    /**
     * The sample rows have 12 fields and no trailing bar, so the closed pattern fails on them and
     * the open one matches.
     */
    public static void main(String[] args) {
        String qry="900000001|0900000001|200000|120000|290000|-90000|06/2012|123|0|0|01/01/1970|0";
        String qry1="900000002|0000000002|75852|117185|80000|-4148|06/2012|3|0|0|24/06/2012|1";
        String p=closePattern(VERTICAL_SLASH_FIELD_SEPARATE, true,true,true,true,true,true,
                true,true,true,true,true,true);
        System.out.println(Pattern.matches(p, qry));
        System.out.println(Pattern.matches(p, qry1));
        p=openPattern(VERTICAL_SLASH_FIELD_SEPARATE, true,true,true,true,true,true,
            true,true,true,true,true,true);
        System.out.println(Pattern.matches(p, qry));
        System.out.println(Pattern.matches(p, qry1));
    }
}
