/*
 * Sends application output to a UDP multicast group in two separate ways. The log4j way builds one
 * shared UDPAppender and attaches it to the root logger's first AsyncAppender, and optionally to
 * named loggers; print and println also send raw objects through it. log4jSetupUDPAppender must
 * run before the module and threshold methods have any effect. The console way wraps System.out
 * and System.err in a MulticastRedirector whose group is read from the multicast config file. Both
 * keep their state in static fields: the appender is built at most once, while the redirector can
 * be torn down and set up again.
 */
package com.talberia.utils.log4fun.udp;

import com.talberia.utils.debug.DebugUtil;
import com.talberia.utils.log4fun.udp.MulticastConfig.MultiGroup;

import java.io.IOException;
import java.util.Enumeration;

import javax.xml.parsers.FactoryConfigurationError;

import org.apache.log4j.Appender;
import org.apache.log4j.AsyncAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

public class Log4jRedirector {

	public static String DEFAULT_LOG4J_FILENAME = "config/log/log4j.xml";
	public static String DEFAULT_MULTICAST_FILENAME = "config/multicast.cfg";
	public static String DEFAULT_PATTERNLAYOUT = "%d{ABSOLUTE} %-5p [%c{1}] %m%n";

	public static void log4jConfigure(String filename) {
		try {
			// Only the ending is tested, so "log4j.xml" is read as XML while "log4j.properties" or
			// any other name is read as properties.
			if (filename.endsWith("xml")) {
				DOMConfigurator.configure(filename);
			} else {
				PropertyConfigurator.configure(filename);
			}
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks only at appenders attached directly to this logger, not those inherited from parent
	 * loggers, and returns the first AsyncAppender it meets. Returns null for a null logger or
	 * when there is none.
	 */
	private static AsyncAppender findFirstAsyncAppender(Logger logger) {
		if (logger == null) {
			return null;
		}
		Enumeration<?> e = logger.getAllAppenders();
		Object o = null;
		while (e.hasMoreElements()) {
			o = e.nextElement();
			if (o instanceof AsyncAppender) {
				return (AsyncAppender) o;
			}
		}
		return null;
	}

	/**
	 * Set once by log4jSetupUDPAppender and never cleared; while it is null, print and println go
	 * to the console. redirector is null whenever no console redirect is active.
	 */
	private static UDPAppender udpappender = null;
	private static MulticastRedirector redirector = null;

	/**
	 * Sends the object's text as its own datagram, bypassing layout and threshold. Without an
	 * appender it goes to System.out, which the redirector may itself be multicasting.
	 */
	public static void print(Object o) {
		if (udpappender != null) {
			udpappender.write(o, false);
		} else {
			System.out.print(o);
		}
	}

	public static void println(Object o) {
		if (udpappender != null) {
			udpappender.write(o, true);
		} else {
			System.out.println(o);
		}
	}

	public static void log4jSetupUDPAppender(MultiGroup group, String patternlayout) {
		log4jSetupUDPAppender(
				group.getMULTICAST_ADDRESS(), group.getMULTICAST_PORT(), patternlayout, group.getMULTICAST_LEVEL());
	}

	public static void log4jSetupUDPAppender(String host, int port, String patternlayout, String level) {
		// A second setup call is rejected and keeps the first appender's host, port, layout and
		// threshold.
		if (udpappender != null) {
			System.err.println("UDPAppender has been setup!");
			return;
		}
		udpappender = new UDPAppender(
				new PatternLayout(patternlayout), host, port);
		udpappender.setName(UDPAppender.class.getSimpleName());
		// Unknown or null level names fall back to ALL, e.g. "WARN" gives WARN but "verbose" gives
		// ALL.
		udpappender.setThreshold(Level.toLevel(level, Level.ALL));
		// Creates the socket and the writer; the appender cannot send before this.
		udpappender.activateOptions();

		// If the root logger has no AsyncAppender of its own, the appender is attached nowhere. It
		// then sends only through print, println or loggers added with log4jUDPAppenderAddModule.
		AsyncAppender as = findFirstAsyncAppender(Logger.getRootLogger());
		if (as != null) {
			as.addAppender(udpappender);
		}
	}

	public static void setThreshold(Priority threshold) {
		if (udpappender != null) {
			DebugUtil.show("UDPAppender is set to " + threshold + " level");
			udpappender.setThreshold(threshold);
		} else {
			System.out.println("UDPAppender is not start");
		}
	}

	public static Priority getThreshold() {
		if (udpappender != null) {
			return udpappender.getThreshold();
		} else {
			System.out.println("UDPAppender is not start");
		}
		// OFF is reported while no appender is set up.
		return Level.OFF;
	}

	/**
	 * Requires udpappender to be set, since it is looked up by name. Checks the logger directly,
	 * then looks only inside that logger's first AsyncAppender.
	 */
	private static boolean isUDPAppenderExists(Logger logger) {
		Appender appender = logger.getAppender(udpappender.getName());
		if (appender != null) {
			return true;
		} else {
			AsyncAppender as = findFirstAsyncAppender(logger);
			if (as == null) {
				return false;
			}
			if (as.getAppender(udpappender.getName()) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Places the appender behind the logger's first AsyncAppender when there is one, so events
	 * reach it through that appender; otherwise attaches it to the logger directly.
	 */
	private static void addUDPAppenderToLogger(Logger logger) {
		if (isUDPAppenderExists(logger)) {
			System.out.println("UDPAppender already exists in logger " + logger.getName());
			return;
		} else {
			AsyncAppender as = findFirstAsyncAppender(logger);
			if (as == null) {
				logger.addAppender(udpappender);
			} else {
				as.addAppender(udpappender);
			}
		}
	}

	public static void log4jUDPAppenderAddModule(String name) {
		if (udpappender == null) {
			System.err.println("UDPAppender has not been setup. Please setup it.");
			return;
		}

		Logger logger = Logger.getLogger(name);
		if (logger == null) {
			System.err.println("No Logger with name " + name);
			return;
		}

		addUDPAppenderToLogger(logger);
	}

	public static MultiGroup getMulticastGroup(String appclassname, String filename) {
		MulticastConfig.load(filename);
		MultiGroup gr = MulticastConfig.get(appclassname);
		return gr;
	}

	public static void setUpMulticastSysoutRedirect(String appclassname, String multicastfilename) {
		// Only the first successful call takes effect. If building the group or socket throws
		// IOException, redirector stays null and a later call tries again; a missing config file
		// yields the default group.
		if (redirector != null) {
			return;
		}
		try {
			MultiGroup gr = getMulticastGroup(appclassname, multicastfilename);
			// Printed before the streams are swapped, so this line reaches only the local console.
			System.out.println("Log4jRedirector.setUpMulticastSysoutRedirect(): AppName = " +
					appclassname + ", address = " + gr);

			redirector = new MulticastRedirector(gr);
			redirector.redirectSysOut(true);
			redirector.redirectSysErr(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void tearDownMulticastSysoutRedirect() {
		if (redirector == null) {
			return;
		}

		redirector.unRedirectSysErr();
		redirector.unRedirectSysOut();

		// Clearing the field lets setUpMulticastSysoutRedirect install a fresh redirector later.
		redirector = null;
	}

}
