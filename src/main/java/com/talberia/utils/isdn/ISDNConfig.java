/*
 * Holds phone number settings as static fields that the number format plans read: a validation
 * regex, a country code prefix, three prefix lists and two flags for prepending a zero.
 * readProperties fills these fields from xmlConfig, and the createInstance methods keep one shared
 * instance. Each Plan copies the fields when it is built, so readProperties must run before
 * ISDNFormat is first used for the loaded values to take effect.
 */
package com.talberia.utils.isdn;

import com.talberia.utils.config.base.AbsConfigUtils;

/**
 * ISDN Config工具类
 *
 */

public final class ISDNConfig extends AbsConfigUtils {

	/**
	 * Matches an optional "+972", "00972", "972" or lone "0" before 7 to 15 digits; for example
	 * "0212345678" matches as "0" plus nine digits.
	 */
	public static String pattern = "(((\\+|00)?972)|0)?(\\d{7,15})";
	public static String prefix = "972";

	public static String[] international_fc = null;
	public static String[] national_fc = null;
	public static String[] network_fc = null;
	public static boolean national_zero_format = false;
	public static boolean network_zero_format = false;

	public ISDNConfig(String configFile) {
		super(configFile);
	}

	public ISDNConfig(String configFile, boolean autoReload, long reload_delay_ms) {
		super(configFile, autoReload, reload_delay_ms);
	}

	// 单件模式
	private static ISDNConfig instance = null;

	/**
	 * Only the first call builds the instance; later calls return it and ignore their arguments,
	 * including a different configFile.
	 */
	public static synchronized ISDNConfig createInstance(String configFile) {
		if (instance == null) {
			instance = new ISDNConfig(configFile);
		}
		return instance;
	}

	public static synchronized ISDNConfig createInstance(String configFile, boolean autoReload,
			long reload_delay_ms) {
		if (instance == null) {
			instance = new ISDNConfig(configFile, autoReload, reload_delay_ms);
		}
		return instance;
	}

	@Override
	public void readProperties() throws Exception {
		// The current values act as defaults, so a missing key keeps the value set in code or by
		// an earlier read.
		pattern = xmlConfig.getString("PATTERN", pattern);
		prefix = xmlConfig.getString("PREFIX", prefix);

		// 国际前缀
		String character_split = ";";
		String cfg_international_fc = xmlConfig.getString("INTERNATIONAL_FC");
		if (cfg_international_fc == null) {
			cfg_international_fc = "";
		}
		// A value containing ";" is split without trimming the pieces, and trailing empty pieces
		// are dropped, so "00;" gives ["00"]; otherwise the trimmed value gives one element, or an
		// empty array when nothing is left.
		if (cfg_international_fc.contains(character_split)) {
			international_fc = cfg_international_fc.split(character_split);
		} else {
			cfg_international_fc = cfg_international_fc.trim();
			if (!cfg_international_fc.isEmpty()) {
				international_fc = new String[] { cfg_international_fc };
			} else {
				international_fc = new String[0];
			}
		}

		// 国内前缀
		String cfg_national_fc = xmlConfig.getString("NATIONAL_FC");
		if (cfg_national_fc == null) {
			cfg_national_fc = "";
		}
		if (cfg_national_fc.contains(character_split)) {
			national_fc = cfg_national_fc.split(character_split);
		} else {
			cfg_national_fc = cfg_national_fc.trim();
			if (!cfg_national_fc.isEmpty()) {
				national_fc = new String[] { cfg_national_fc };
			} else {
				national_fc = new String[0];
			}
		}

		// 网络号码前缀
		String cfg_network_fc = xmlConfig.getString("NETWORK_FC");
		if (cfg_network_fc == null) {
			cfg_network_fc = "";
		}
		if (cfg_network_fc.contains(character_split)) {
			network_fc = cfg_network_fc.split(character_split);
		} else {
			cfg_network_fc = cfg_network_fc.trim();
			if (!cfg_network_fc.isEmpty()) {
				network_fc = new String[] { cfg_network_fc };
			} else {
				network_fc = new String[0];
			}
		}

		// 国内及网络号码是否添加【0】
		national_zero_format = xmlConfig.getBoolean("NATIONAL_ZERO_FORMAT");
		network_zero_format = xmlConfig.getBoolean("NETWORK_ZERO_FORMAT");
	}

	@Override
	public void reloadProcess() throws Exception {
	}
}
