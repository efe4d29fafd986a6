/*
 * Holds the static config directory and log config path, which init overwrites for the whole
 * program.
 */
package com.talberia.utils.config.resource;

import com.talberia.utils.textbase.StringUtil;

public class ConfigPath {
	public static String APP_CONFIG_DIR = "./config/";
	public static String LOG_CONFIG = new StringBuilder()
			.append(APP_CONFIG_DIR).append("log4j.xml").toString();

	public static void init(String dir, String logFile) {
		APP_CONFIG_DIR = dir;
		if (StringUtil.isNullOrEmpty(logFile))
		{
			logFile = "log4j.xml";
		}

		// Plain concatenation, so dir needs a trailing slash: conf with log.xml gives conflog.xml.
		LOG_CONFIG = new StringBuilder().append(APP_CONFIG_DIR).append(logFile).toString();
	}
}
