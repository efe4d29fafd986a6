package com.talberia.utils.textbase;

public class StringUtil {

    /**
     * @return s, or defaultValue if s is null
     */
    public static String nvl(String s, String defaultValue) {
	return s == null ? defaultValue : s;
    }

    /**
     * @return the text of o, "null" if o is null
     */
    public static String toString(Object o) {
	return String.valueOf(o);
    }

    public static boolean isNullOrEmpty(String s) {
	return s == null || s.isEmpty();
    }
}
