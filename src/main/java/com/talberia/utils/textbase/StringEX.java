package com.talberia.utils.textbase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringEX {
    public static final String DEFAULT_TOKEN_PATTERN1="%[a-zA-Z0-9]+%";
    public static final String DEFAULT_TOKEN_PATTERN2="\\{[a-zA-Z0-9]+\\}";

    private final String _s;
    public interface IStringReplacement {
	String getReplaceOf(String token);
    }
    
    public static void main(String[] args) {
	System.out.println(decode("%XLASTDEBT%",
		"%LASTDEBT%", "10.000 VND", "LR", 
		"100000", "X", "1", "N/A"));
	String s = "No truoc: %LASTDEBT% VND, cuoc nong: %CURDEBT% VND, da tra: %VALUE% VND, con no: %REMAIN% VND. Quy khach thanh toan som de duoc huong 3%% khuyen mai";
	System.out.println(new StringEX(s).replaceToken(DEFAULT_TOKEN_PATTERN1,
		 "%LASTDEBT%",
		 "100.000", "%VALUE%", "10.000", "%REMAIN%", "90.000", "%CURDEBT%", "120.000", "N/A"));
    }

    public StringEX(String _s) {
	this._s = _s;
    }

    /**
     * 
     * @param exp
     * @param case1
     * @param replacement1
     * @param args
     *            conditional array, which has the pattern: "<replace2>
     *            <replacement2> ... <replaceN> <replacementN> <default>". If
     *            exp matches none of the cases, the function returns
     *            <default>
     * @return Replacement of exp or null if does not have
     */
    public static String decode(String exp, String case1, String replacement1,
	    String... args) {
	if (exp.equals(case1)) {
	    return replacement1;
	}
	int i;
	for (i = 0; i < args.length - 1; i += 2) {
	    if (exp.equals(args[i])) {
		return args[i + 1];
	    }
	}
	if (i < args.length) {
	    return args[i];
	}
	return null;
    }

    /**
     * Similar to decode function but comparing mechanism is ignore case
     * 
     * @param exp
     * @param case1
     * @param replacement1
     * @param args
     */
    public static String decodeIgnoreCase(String exp, String case1,
	    String replacement1, String... args) {
	if (exp.equalsIgnoreCase(case1)) {
	    return replacement1;
	}
	int i;
	for (i = 0; i < args.length - 1; i += 2) {
	    if (exp.equalsIgnoreCase(args[i])) {
		return args[i + 1];
	    }
	}
	if (i < args.length) {
	    return args[i];
	}
	return null;
    }

    /**
     * Replaces each token found by token_regex with the result of decode
     * 
     * @param token_regex
     *            Regular expression to take the token fit
     * @param token1
     * @param replace1
     * @param args
     */
    public String replaceToken(String token_regex, final String token1,
	    final String replace1, final String... args) {
	return replaceToken(token_regex, new IStringReplacement() {
	    @Override
	    public String getReplaceOf(String token) {
		return decode(token, token1, replace1, args);
	    }
	});
    }

    /**
     * Similar to replaceToken but comparing mechanism is ignore case
     * 
     * @param token_regex
     * @param token1
     * @param replace1
     * @param args
     */
    public String replaceTokenIgnoreCase(String token_regex,
	    final String token1, final String replace1, final String... args) {
	return replaceToken(token_regex, new IStringReplacement() {
	    @Override
	    public String getReplaceOf(String token) {
		return decodeIgnoreCase(token, token1, replace1, args);
	    }
	});
    }

    /**
     * Replace tokens in the string by IStringReplacement's interface; a token
     * with no replacement is kept
     * 
     * @param regex
     *            regular expression to take the token fit
     * @param replacement
     *            IStringReplacement's code context
     */
    public String replaceToken(String regex, IStringReplacement replacement) {
	Pattern p = Pattern.compile(regex);
	Matcher m = p.matcher(_s);
	StringBuffer sb = new StringBuffer();
	while (m.find()) {
	    String group = m.group();
	    String replaceOf = replacement.getReplaceOf(group);
	    m.appendReplacement(sb, Matcher.quoteReplacement(StringUtil.nvl(replaceOf, group)));
	}
	m.appendTail(sb);
	return sb.toString();
    }
}
