/*
 * Receives serialized log4j LoggingEvent objects from a remote server over a socket and passes
 * each to a local Appender. start runs the receive loop on its own thread; while connected it
 * reads events, and after a failure it waits reconnectionDelay milliseconds and reconnects. stop
 * clears thisinstance, which ends the loop, and closes the stream.
 */
package com.talberia.utils.log4fun;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.Socket;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class LogEventReceiver implements Runnable {
	private Appender appender;
	private String host;
	private int port;
	private ObjectInputStream ois;
	static final int DEFAULT_RECONNECTION_DELAY = 10000;
	int reconnectionDelay = DEFAULT_RECONNECTION_DELAY;

	int counter = 0;

	Thread thisinstance = null;

	/**
	 * Rechecked under the lock so that concurrent calls start at most one thread.
	 */
	public final void start() {
		if (thisinstance == null) {
			synchronized (this) {
				if (thisinstance == null) {
					thisinstance = new Thread(this);
					thisinstance.start();
				}
			}
		}
	}

	public final void stop(boolean waitforterminated) {
		Thread t = null;
		t = thisinstance;
		// The run loop tests this field; closing the stream next makes a blocked readObject throw,
		// so the loop gets to test it.
		thisinstance = null;
		cleanUp();
		try {
			// Waiting is skipped when called from the receiver thread itself, which cannot see its
			// own termination.
			if (t != null && t != Thread.currentThread()) {
				if (waitforterminated) {
					while (t.getState() != Thread.State.TERMINATED) {
						synchronized (t) {
							t.wait(100);
						}
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public LogEventReceiver(Appender appender, String host, int port) {
		this.appender = appender;
		this.host = host;
		this.port = port;
		this.checkConnect();
	}

	public static void main(String[] args) {
		Layout layout = new PatternLayout("%p [%t] %c (%F:%L) - %m%n");
		ConsoleAppender appender = new ConsoleAppender(layout);

		LogEventReceiver logviewr = new LogEventReceiver(appender, "localhost", 1234);

		logviewr.start();
		try {
			Thread.sleep(120000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		logviewr.stop(true);
	}

	@Override
	public synchronized void run() {
		boolean bConnected = checkConnect();
		// wait(0) would block until notified and a negative value would throw, so non-positive
		// delays fall back to 10000 ms.
		if (reconnectionDelay <= 0)
			reconnectionDelay = DEFAULT_RECONNECTION_DELAY;
		while (thisinstance != null) {
			try {
				if (bConnected) {
					LoggingEvent event = (LoggingEvent) ois.readObject();
					appender.doAppend(event);
				}
			} catch (Exception e) {
				writeLog("Detected problem with connection: " + e);
				bConnected = false;
			}
			if (!bConnected && thisinstance != null) {
				try {
					// stop does not notify, so stopping during this wait takes effect only after
					// the delay ends.
					wait(reconnectionDelay);
					bConnected = checkConnect();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		cleanUp();
	}

	public void cleanUp() {
		if (ois != null) {
			try {
				ois.close();
			} catch (IOException e) {
			}
			ois = null;
		}
	}

	boolean checkConnect() {
		if (host == null)
			return false;
		try {
			cleanUp();
			Socket socket = new Socket(this.host, this.port);
			try {
				InputStream is = socket.getInputStream();
				this.ois = new ObjectInputStream(is);
			} catch (IOException e) {
				socket.close();
				throw e;
			}
			return true;
		} catch (IOException e) {
			String msg = "Could not connect to remote log4j server at [" + this.host + "].";
			writeLog(msg);
		}
		return false;
	}

	void writeLog(String log) {
		System.out.println(log);
	}
}
