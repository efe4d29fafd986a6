/*
 * Base for the format plans: the constructor copies the static ISDNConfig settings into instance
 * fields, isPhoneNumber checks input against the copied pattern, and subclasses implement format,
 * which the two-argument format wraps with a fallback.
 */
package com.talberia.utils.isdn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ISDN计划类：判定是否为国内外手机号码，并进行格式化
 *
 */
abstract class Plan {
	protected final String msisdnPatent;
	protected final String prefix;
	protected String[] international_fc;
	protected String[] national_fc = null;
	protected String[] network_fc = null;
	protected boolean national_zero_format = false;
	protected boolean network_zero_format = false;
	protected Log logger;

	public Plan() {
		msisdnPatent = ISDNConfig.pattern;
		prefix = ISDNConfig.prefix;
		international_fc = ISDNConfig.international_fc;
		national_fc = ISDNConfig.national_fc;
		network_fc = ISDNConfig.network_fc;
		national_zero_format = ISDNConfig.national_zero_format;
		network_zero_format = ISDNConfig.network_zero_format;
		logger = LogFactory.getLog(getClass());
	}

	// 是否为电话号码
	public boolean isPhoneNumber(String msisdn) {
		// Null input, a non-matching number and a pattern that fails to compile all give false;
		// only a non-match is logged.
		try {
			if (msisdn == null)
				return false;
			Pattern p = Pattern.compile(msisdnPatent);
			Matcher m = p.matcher(msisdn);
			if (m.matches()) {
				return true;
			} else {
				logger.info(String.format("msisdn: %s , msisdnPatent: %s , not compile", msisdn, msisdnPatent));
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	// 格式化国内和国际
	public abstract String format(String number) throws UtilException;

	public String format(String number, String defaultValue) {
		try {
			return format(number);
		} catch (UtilException e) {
			// For a non-null default both branches yield defaultValue, since the quoted number
			// matches the whole string and is replaced by the default as literal text.
			if (number == null || number.equals(defaultValue))
				return defaultValue;
			else
				return number.replaceFirst(Pattern.quote(number), Matcher.quoteReplacement(defaultValue));
		}
	}
}
