/*
 * Sends log4j output over UDP. With no arguments it attaches a UDPAppender with a pattern layout
 * directly to the root logger; with any argument it configures log4j from log4j.xml in the working
 * directory. It then logs a burst of info messages and a slower numbered series through one
 * logger.
 */
package com.talberia.utils.log4fun.udp;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.xml.DOMConfigurator;

public class TestUDPAppender {

	static final String multicastadd = "235.1.1.1";
	static final int multicastport = 7777;

	public static void main(String[] args) {
		if (args.length == 0) {
			Logger rootLogger = Logger.getRootLogger();
			UDPAppender appender = new UDPAppender(
					new PatternLayout("%p [%t] %c (%F:%L) - %m%n"), "235.1.1.2", 8888);
			// Must come before logging, since it creates the socket and writer.
			appender.activateOptions();
			rootLogger.addAppender(appender);
		} else {
			DOMConfigurator.configure("log4j.xml");
		}

		try {
			Logger log = Logger.getLogger("test1");
			log.info("Cong hoa xa hoi");
			log.info("Cong hoa xa hoi");
			log.info("Cong hoa xa hoi");
			log.info("Cong hoa xa hoi");
			log.info("Cong hoa xa hoi");
			log.info("Cong hoa xa hoi");

			for (int i = 0; i < 100; i++) {
				log.info(i + ". Cong hoa xa hoi chu nghia viet nam");
				Thread.sleep(100);
			}

			// Plain console output, not sent by the appender.
			System.out.println("Cong hoa xa hoi chu nghia viet nam");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
