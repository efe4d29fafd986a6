/*
 * Extends the Commons Configuration XML configuration so that each overridden typed getter logs
 * the key and the value it returned, and so that written XML is indented. Every override calls the
 * parent getter first and logs afterwards, which means a lookup that throws leaves no log line.
 * Each line carries the calling thread's id and the alias given at construction, in the form [id]
 * [alias] property: key = value.
 */
package com.talberia.utils.config.base;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Properties;

import javax.xml.transform.Transformer;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XMLConfigExt extends XMLConfiguration {
	protected static Log logger = LogFactory.getLog(XMLConfigExt.class);

	/**
	 * Label printed in brackets in every property log line; it is used only for logging here.
	 */
	protected String configAlias;

	public XMLConfigExt(String configAlias) {
		super();
		this.configAlias = configAlias;
	}

	/**
	 * Used when the configuration is written back out as XML, not when a file is read.
	 */
	@Override
	protected Transformer createTransformer() throws ConfigurationException {
		Transformer transformer = super.createTransformer();
		transformer.setOutputProperty("indent", "yes");
		// An output key in the Apache namespace that sets each nesting level to five spaces of
		// indent.
		transformer.setOutputProperty(
				"{http://xml.apache.org/xslt}indent-amount", "5");
		return transformer;
	}

	/**
	 * The value logged is the one after default substitution, so if db.host is absent with default
	 * localhost the line ends with db.host = localhost.
	 */
	@Override
	public String getString(String key, String defaultValue) {
		String configValue = super.getString(key, defaultValue);
		// The thread id prefix separates lines from the scheduled reload thread and from other
		// callers.
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	/**
	 * For a missing key the parent returns null unless throw-on-missing is on, and %s prints null.
	 */
	@Override
	public String getString(String key) {
		String configValue = super.getString(key);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	/**
	 * The int is boxed for String.format, and text that cannot become an int throws in the parent
	 * before anything is logged.
	 */
	@Override
	public int getInt(String key, int defaultValue) {
		int configValue = super.getInt(key, defaultValue);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	/**
	 * With no default, a missing key makes the parent throw NoSuchElementException, so nothing is
	 * logged.
	 */
	@Override
	public int getInt(String key) {
		int configValue = super.getInt(key);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		boolean configValue = super.getBoolean(key, defaultValue);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	/**
	 * As with getInt, a missing key with no default throws before the log line.
	 */
	@Override
	public boolean getBoolean(String key) {
		boolean configValue = super.getBoolean(key);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	@Override
	public long getLong(String key, long defaultValue) {
		long configValue = super.getLong(key, defaultValue);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	/**
	 * A missing key throws NoSuchElementException here as well, rather than logging a default.
	 */
	@Override
	public long getLong(String key) {
		long configValue = super.getLong(key);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	/**
	 * %s prints the double through its toString, so 0.1 logs as 0.1 and 1e10 as 1.0E10.
	 */
	@Override
	public double getDouble(String key, double defaultValue) {
		double configValue = super.getDouble(key, defaultValue);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	/**
	 * Follows the same call-then-log pattern as the overloads with a default.
	 */
	public double getDouble(String key) {
		double configValue = super.getDouble(key);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	/**
	 * The byte is boxed to Byte for the format call and logged in signed decimal.
	 */
	@Override
	public byte getByte(String key, byte defaultValue) {
		byte configValue = super.getByte(key, defaultValue);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	@Override
	public byte getByte(String key) {
		byte configValue = super.getByte(key);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	/**
	 * A null default comes back as null for a missing key and is logged as null.
	 */
	@Override
	public BigInteger getBigInteger(String key, BigInteger defaultValue) {
		BigInteger configValue = super.getBigInteger(key, defaultValue);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	@Override
	public BigInteger getBigInteger(String key) {
		BigInteger configValue = super.getBigInteger(key);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	/**
	 * %s uses BigDecimal.toString, so a value read from 1E+3 logs as 1E+3 rather than 1000.
	 */
	@Override
	public BigDecimal getBigDecimal(String key, BigDecimal defaultValue) {
		BigDecimal configValue = super.getBigDecimal(key, defaultValue);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	@Override
	public BigDecimal getBigDecimal(String key) {
		BigDecimal configValue = super.getBigDecimal(key);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	/**
	 * The log uses Properties.toString, which puts all entries on one line, such as {a=1, b=2}.
	 */
	@Override
	public Properties getProperties(String key, Properties defaultValue) {
		Properties configValue = super.getProperties(key, defaultValue);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}

	@Override
	public Properties getProperties(String key) {
		Properties configValue = super.getProperties(key);
		if (logger.isInfoEnabled()) logger.info(
				"["
						+ Thread.currentThread().getId()
						+ "] "
						+ String.format("[%s] property: %s = %s",
								configAlias, key, configValue));
		return configValue;
	}
}
