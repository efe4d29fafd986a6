/*
 * A log4j WriterAppender that formats events with its layout and sends the text as UDP datagrams
 * to one address and port. activateOptions opens a DatagramSocket and installs a writer over
 * UDPOutputStream, so it must run before any event or write call; close releases the socket.
 * write(Object, boolean) lets callers send raw text past the layout and threshold.
 */
package com.talberia.utils.log4fun.udp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.apache.log4j.Layout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.helpers.LogLog;

public class UDPAppender extends WriterAppender {

	protected InetAddress address;
	/**
	 * Port used when only the address is configured.
	 */
	protected int port = 8888;
	private DatagramSocket socket;

	public UDPAppender() {
		setAddress("235.1.1.2");
	}

	public UDPAppender(Layout layout) {
		setLayout(layout);
		setAddress("235.1.1.2");
	}

	public UDPAppender(Layout layout, String address, int port) {
		setLayout(layout);
		setAddress(address);
		setPort(port);
	}

	/**
	 * Reported through log4j's internal log when setAddress cannot resolve a name.
	 */
	void targetWarn(String val) {
		LogLog.warn("[" + val + "] should be an valid ip address.");
		LogLog.warn("Using previously set target, 235.1.1.2:8888 by default.");
	}

	@Override
	public void activateOptions() {
		super.activateOptions();
		try {
			socket = new DatagramSocket();
			System.out.println("activateOptions: Create Socket");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The writer's flush and close never touch the socket; only the appender's close shuts it.
		// With log4j's default immediate flush, each event's text usually reaches the stream in
		// one write, and so as one datagram.
		setWriter(createWriter(new UDPOutputStream()));
	}

	public final void close() {
		// super.close closes the writer first, which leaves the socket open, so the socket is
		// closed here afterwards.
		super.close();
		if (socket != null) {
			System.out.println("close: Close socket");
			socket.close();
			socket = null;
		}
	}

	class UDPOutputStream extends OutputStream {

		@Override
		public void write(byte[] data, int offset, int length) throws IOException {
			DatagramPacket dgram = new DatagramPacket(data, offset, length, address, port);
			socket.send(dgram);
		}

		@Override
		public void write(byte[] data) throws IOException {
			write(data, 0, data.length);
		}

		@Override
		public void write(int b) throws IOException {
			byte[] bs = new byte[1];
			ByteBuffer buf = ByteBuffer.wrap(bs);
			buf.put((byte) b);
			buf.flip();
			write(bs, 0, bs.length);
		}

		public UDPOutputStream() {
			super();
		}

		@Override
		public void close() throws IOException {
		}

		@Override
		public void flush() throws IOException {
		}

	}

	public final String getAddress() {
		return address.getHostAddress();
	}

	public final void setAddress(String address) {
		// On failure the previous address is kept, which is null when the first setAddress in the
		// three-argument constructor fails.
		try {
			this.address = InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			targetWarn(address);
		}
	}

	public final int getPort() {
		return port;
	}

	public final void setPort(int port) {
		this.port = port;
	}

	/**
	 * Any send failure, including a socket that activateOptions never created, is printed. The
	 * same text then goes to System.out instead, followed by a newline when feedline is set.
	 */
	public void write(Object o, boolean feedline) {
		byte[] bs = mashallObject(o, feedline);
		DatagramPacket dgram = new DatagramPacket(bs, bs.length, address, port);
		try {
			socket.send(dgram);
		} catch (Exception e) {
			e.printStackTrace();

			System.out.print(o);
			if (feedline) {
				System.out.println();
			}
		}

	}

	/**
	 * Text comes from print, so null becomes "null" and the platform default encoding is used;
	 * feedline appends the platform line separator.
	 */
	private byte[] mashallObject(Object o, boolean feedline) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream p = new PrintStream(out);
		p.print(o);
		if (feedline) {
			p.println();
		}
		return out.toByteArray();
	}

}
