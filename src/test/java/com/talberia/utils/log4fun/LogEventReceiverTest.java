/*
 * Starts a log4j SocketHubAppender on a local port and points a LogEventReceiver at it. It checks
 * that events reach the local WriterAppender, that they arrive again after the hub is closed and
 * reopened, and that stop(true) returns in under two seconds.
 */
package com.talberia.utils.log4fun;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.net.SocketHubAppender;
import org.junit.Test;

public class LogEventReceiverTest {
	private final Logger log = Logger.getLogger("remote");
	private final StringWriter received = new StringWriter();

	private SocketHubAppender hub(int port) {
		SocketHubAppender hub = new SocketHubAppender(port);
		log.addAppender(hub);
		return hub;
	}

	/** Logs on the server until the receiver has handed the event to its appender */
	private void sendUntilReceived(String message) throws Exception {
		// The hub sends only to clients that are already connected, so the message is logged again
		// every 50 ms, up to 200 times, until it shows.
		for (int i = 0; i < 200 && !received.toString().contains(message); i++) {
			log.info(message);
			Thread.sleep(50);
		}
		assertTrue(received.toString(), received.toString().contains(message + "\n"));
	}

	@Test(timeout = 60000)
	public void eventsFromARemoteLog4jServerGoToTheLocalAppenderAcrossAReconnection() throws Exception {
		// below the ephemeral range: a port that no connect() takes for its own end
		int port = 4560;
		SocketHubAppender hub = hub(port);
		LogEventReceiver receiver = new LogEventReceiver(new WriterAppender(new PatternLayout("%c %m%n"), received),
				"127.0.0.1", port);
		// A short delay lets the receiver connect again soon after the hub comes back.
		receiver.reconnectionDelay = 100;
		receiver.start();
		sendUntilReceived("remote first");

		log.removeAppender(hub);
		hub.close();
		Thread.sleep(300);
		hub = hub(port);
		sendUntilReceived("remote after the server came back");

		long start = System.currentTimeMillis();
		receiver.stop(true);
		assertTrue(System.currentTimeMillis() - start < 2000);
		log.removeAppender(hub);
		hub.close();
	}
}
