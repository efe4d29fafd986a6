/*
 * Tests Log4jRedirector and the UDP and multicast helpers by receiving what they send. The cases
 * cover a UDPAppender set up from log4j.xml, from a properties file and in code; console printing
 * that moves to UDP once an appender exists; reading and writing multicast.cfg; and System.out and
 * System.err copied to a multicast group and then restored. resetLog4j runs after each test so
 * that appenders set up by one test do not reach the next.
 */
package com.talberia.utils.log4fun.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.log4j.AsyncAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talberia.utils.log4fun.udp.MulticastConfig.MultiGroup;

/**
 * Sends to 127.0.0.1 and to the group 239.255.77.1 only: run in the test JVM's private network namespace.
 */
public class UdpTest {
	static final String GROUP = "239.255.77.1";
	static final String NL = System.lineSeparator();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void resetLog4j() {
		LogManager.resetConfiguration();
	}

	static DatagramSocket receiver(int port) throws Exception {
		DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		socket.setSoTimeout(5000);
		return socket;
	}

	/**
	 * One call takes one datagram, so each assertion matches exactly one sent event. Up to 4096
	 * bytes of it are kept.
	 */
	static String receive(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength());
	}

	/**
	 * Finds a free UDP port by binding port 0, then releases it for the multicast tests.
	 */
	static int freePort() throws Exception {
		DatagramSocket socket = new DatagramSocket();
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * Polls every 50 ms for up to about five seconds and returns the text even if the wanted part
	 * never came, so the caller's assertion decides.
	 */
	static String waitFor(ByteArrayOutputStream out, String text) throws Exception {
		for (int i = 0; i < 100 && !out.toString().contains(text); i++) {
			Thread.sleep(50);
		}
		return out.toString();
	}

	@Test
	public void udpAppenderFromTheShippedLog4jXml() throws Exception {
		// The shipped log4j.xml sends to this port on this host.
		DatagramSocket socket = receiver(8888);
		Log4jRedirector.log4jConfigure("log4j.xml");
		Logger.getLogger("test1").info("hello");
		assertEquals("INFO [main] test1 - hello\n", receive(socket));
		socket.close();
	}

	@Test
	public void log4jConfiguredFromAPropertiesFile() throws Exception {
		DatagramSocket socket = receiver(0);
		File file = tmp.newFile("log4j.properties");
		Files.write(file.toPath(), ("log4j.rootLogger=WARN, U\n"
				+ "log4j.appender.U=" + UDPAppender.class.getName() + "\n"
				+ "log4j.appender.U.Address=127.0.0.1\nlog4j.appender.U.Port=" + socket.getLocalPort() + "\n"
				+ "log4j.appender.U.layout=org.apache.log4j.PatternLayout\n"
				+ "log4j.appender.U.layout.ConversionPattern=%c %m%n\n").getBytes());
		Log4jRedirector.log4jConfigure(file.getPath());
		// Dropped because the root logger's level is WARN.
		Logger.getLogger("props").info("dropped");
		Logger.getLogger("props").warn("sent");
		assertEquals("props sent\n", receive(socket));
		socket.close();
	}

	@Test
	public void redirectorPrintsOnTheConsoleThenOverUdpAndJoinsItsAppenderOnce() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// No UDP appender is set up yet, so the line goes to System.out and the threshold
			// reads OFF.
			Log4jRedirector.println("before");
			assertEquals(Level.OFF, Log4jRedirector.getThreshold());
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString().startsWith("before" + NL));

		DatagramSocket socket = receiver(0);
		AsyncAppender async = new AsyncAppender();
		async.setName("ASYNC");
		// The root already holds an AsyncAppender named ASYNC, and the assertion after setup shows
		// the UDP appender is attached inside it.
		Logger.getRootLogger().addAppender(async);
		Log4jRedirector.log4jSetupUDPAppender("127.0.0.1", socket.getLocalPort(), "%p %m%n", "INFO");
		// A second setup with another port, layout and level is ignored: the debug event is not
		// sent, and the INFO event arrives at the first socket with the first layout.
		Log4jRedirector.log4jSetupUDPAppender("127.0.0.1", 1, "%m", "ALL");
		assertTrue(async.isAttached(async.getAppender("UDPAppender")));
		Logger.getLogger("any").debug("below the threshold");
		Logger.getLogger("any").info("through the root's AsyncAppender");
		assertEquals("INFO through the root's AsyncAppender\n", receive(socket));

		// Now that an appender exists, print and println send over UDP, and println adds the line
		// separator.
		Log4jRedirector.print("p");
		assertEquals("p", receive(socket));
		Log4jRedirector.println(42);
		assertEquals("42" + NL, receive(socket));
		// The new threshold applies to the UDP appender, which is why the module's WARN below is
		// not received.
		Log4jRedirector.setThreshold(Level.ERROR);
		assertEquals(Level.ERROR, Log4jRedirector.getThreshold());

		Logger module = Logger.getLogger("module");
		// Without additivity, the module's events reach only appenders on the module logger
		// itself, so what arrives must come through the one the redirector adds.
		module.setAdditivity(false);
		Log4jRedirector.log4jUDPAppenderAddModule("module");
		// Adding the same module twice leaves a single appender on it.
		Log4jRedirector.log4jUDPAppenderAddModule("module");
		assertEquals(1, Collections.list(module.getAllAppenders()).size());
		module.warn("below the new threshold");
		module.error("from the module");
		assertEquals("ERROR from the module\n", receive(socket));
		socket.close();
	}

	@Test
	public void multicastConfigWritesItsDefaultsWhenTheFileIsMissing() throws Exception {
		File file = new File(tmp.getRoot(), "multicast.cfg");
		// The file is missing, so the defaults are written to it and INInterface gets the asserted
		// default group.
		Log4jRedirector.getMulticastGroup("INInterface", file.getPath());
		String written = new String(Files.readAllBytes(file.toPath()));
		assertTrue(written, written.contains("CmdConsole.MULTICAST_ADDRESS=235.1.1.1"));
		assertEquals("235.1.1.1:8288", MulticastConfig.get("INInterface").toString());

		MultiGroup group = new MultiGroup(GROUP, 9000);
		MulticastConfig.put(group, "App");
		MulticastConfig.save(file.getPath());
		// Overwrites App with a default group so that load must bring back the saved one.
		MulticastConfig.put(new MultiGroup(), "App");
		MulticastConfig.load(file.getPath());
		assertEquals(GROUP + ":9000", MulticastConfig.get("App").toString());
	}

	@Test
	public void sysoutCopiedToTheGroupThatMulticastCfgNamesAndPutBack() throws Exception {
		int port = freePort();
		File file = tmp.newFile("multicast.cfg");
		// Maps the name Sender to the test group and the free port.
		Files.write(file.toPath(), ("Sender.MULTICAST_ADDRESS=" + GROUP + "\nSender.MULTICAST_PORT=" + port).getBytes());
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		MulticastReceiver receiver = new MulticastReceiver(GROUP, port, received);
		receiver.startReceive();
		PrintStream out = System.out;
		PrintStream err = System.err;
		Log4jRedirector.setUpMulticastSysoutRedirect("Sender", file.getPath());
		System.out.println("to the group");
		// System.err is copied too. Its line is sent last, so waitFor waits for it before checking
		// the first line.
		System.err.println("errors too");
		// Teardown puts back the very streams that were set before setup.
		Log4jRedirector.tearDownMulticastSysoutRedirect();
		assertSame(out, System.out);
		assertSame(err, System.err);
		assertTrue(waitFor(received, "errors too").contains("to the group" + NL));
		receiver.stopReceive();
	}

	@Test
	public void multicastRedirectorWithAndWithoutTheConsole() throws Exception {
		int port = freePort();
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		MulticastReceiver receiver = new MulticastReceiver(new MultiGroup(GROUP, port), received);
		receiver.startReceive();
		PrintStream original = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream consoleStream = new PrintStream(console, true);
		System.setOut(consoleStream);
		try {
			MulticastRedirector redirector = new MulticastRedirector(new MultiGroup(GROUP, port));
			// With false, output goes to the group only. With true, it also still goes to the
			// stream that was System.out, as the console check at the end shows.
			redirector.redirectSysOut(false);
			System.out.print("group only;");
			// Restores the stream that was System.out before redirectSysOut, here the test's
			// console stream.
			redirector.unRedirectSysOut();
			assertSame(consoleStream, System.out);
			redirector.redirectSysOut(true);
			System.out.print("both;");
			redirector.unRedirectSysOut();
		} finally {
			System.setOut(original);
		}
		assertEquals("group only;both;", waitFor(received, "both;"));
		assertEquals("both;", console.toString());
		receiver.stopReceive();
	}
}
