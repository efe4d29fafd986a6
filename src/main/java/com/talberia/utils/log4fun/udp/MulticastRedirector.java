/*
 * Replaces System.out or System.err with a PrintStream whose bytes go out as datagrams to one
 * multicast group and port, and optionally also to the stream it replaced. The replaced stream is
 * saved so the matching unRedirect call can restore it. Both streams share one MulticastSocket.
 */
package com.talberia.utils.log4fun.udp;

import com.talberia.utils.log4fun.udp.MulticastConfig.MultiGroup;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;

public class MulticastRedirector {
	private InetAddress address;
	private int port;
	private MulticastSocket socket;
	private PrintStream sysout;
	private PrintStream syserr;

	public MulticastRedirector(MultiGroup graddress) throws IOException {
		address = InetAddress.getByName(graddress.getMULTICAST_ADDRESS());
		port = graddress.getMULTICAST_PORT();
		socket = new MulticastSocket();
	}

	public void redirectSysOut(boolean keeporiginal) {
		// Saves whatever System.out is right now, so a second call without undoing would save the
		// already redirected stream. keeporiginal also echoes every byte to the saved stream.
		sysout = System.out;
		if (keeporiginal) {
			System.setOut(new PrintStream(new MulticastOutputStream(sysout)));
		} else {
			System.setOut(new PrintStream(new MulticastOutputStream()));
		}
	}

	public void unRedirectSysOut() {
		if (sysout != null) {
			System.setOut(sysout);
		}
		// Clearing the saved stream makes a repeated call do nothing.
		sysout = null;
	}

	public void redirectSysErr(boolean keeporiginal) {
		syserr = System.err;
		if (keeporiginal) {
			System.setErr(new PrintStream(new MulticastOutputStream(syserr)));
		} else {
			System.setErr(new PrintStream(new MulticastOutputStream()));
		}
	}

	public void unRedirectSysErr() {
		if (syserr != null) {
			System.setErr(syserr);
		}
		syserr = null;
	}

	/**
	 * Each write call becomes one datagram, sent before the bytes are copied to the secondary
	 * stream; a failed send throws and skips the copy.
	 */
	class MulticastOutputStream extends OutputStream {

		OutputStream secondos = null;

		@Override
		public void write(byte[] data, int offset, int length) throws IOException {
			DatagramPacket dgram = new DatagramPacket(data, offset, length, address, port);
			socket.send(dgram);//send to multicast group
			if (secondos != null) {
				secondos.write(data, offset, length);
			}
		}

		@Override
		public void write(byte[] data) throws IOException {
			write(data, 0, data.length);
		}

		@Override
		public void write(int b) throws IOException {
			// A single byte goes out as its own one-byte datagram.
			byte[] bs = new byte[1];
			ByteBuffer buf = ByteBuffer.wrap(bs);
			buf.put((byte) b);
			buf.flip();
			write(bs, 0, bs.length);
		}

		public void setSecondaryOutput(OutputStream os) {
			secondos = os;
		}

		public MulticastOutputStream() {
			super();
		}

		public MulticastOutputStream(OutputStream secondos) {
			super();
			this.secondos = secondos;
		}

	}
}
