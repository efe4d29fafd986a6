/*
 * Replacement for the maker's com.elcom.log4j.helpers.IndexFormat, which no
 * registry serves; written from its callers in ExportingFileAppender.
 */
package com.elcom.log4j.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats and parses the index part of rolled file names, after a pattern such as ".%d" that formats one integer.
 */
public class IndexFormat {
	private static final Pattern CONVERSION = Pattern.compile("%0?\\d*d");

	private final String pattern;
	private final String prefix;
	private final String suffix;

	public IndexFormat(String pattern) {
		Matcher matcher = CONVERSION.matcher(pattern);
		if (!matcher.find()) {
			throw new IllegalArgumentException("Index pattern [" + pattern + "] formats no integer");
		}
		prefix = pattern.substring(0, matcher.start());
		suffix = pattern.substring(matcher.end());
		if (prefix.contains("%") || suffix.contains("%")) {
			throw new IllegalArgumentException("Index pattern [" + pattern + "] must format one integer only");
		}
		this.pattern = pattern;
	}

	public String format(int index) {
		return String.format(pattern, index);
	}

	public int parse(String text) {
		Matcher matcher = Pattern.compile(getRegex(true)).matcher(text);
		if (!matcher.matches()) {
			throw new NumberFormatException("[" + text + "] is not an index of [" + pattern + "]");
		}
		return Integer.parseInt(matcher.group(1));
	}

	/**
	 * @param group
	 *            whether the number is a capturing group
	 * @return a regex that matches a formatted index
	 */
	public String getRegex(boolean group) {
		String number = group ? "(\\d+)" : "\\d+";
		return Pattern.quote(prefix) + number + Pattern.quote(suffix);
	}
}
