/*
 * Joins a multicast group and copies each received datagram's bytes to an output stream on a
 * background thread. startReceive opens and joins the socket, then starts the thread. stopReceive
 * clears the flag, closes the socket to unblock the pending receive, and waits for the thread to
 * end. It uses the socket and thread, so it follows a successful start.
 */
package com.talberia.utils.log4fun.udp;

import com.talberia.utils.log4fun.udp.MulticastConfig.MultiGroup;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.Thread.State;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MulticastReceiver {

	private InetAddress address;
	private int port;
	private MulticastSocket socket;
	private OutputStream output;

	/**
	 * The buffer and packet are reused for every datagram and are read only by the receive thread.
	 */
	private byte[] receivebuf;
	private DatagramPacket dgram;
	private Thread receivethread;
	private volatile boolean receiving;

	public MulticastReceiver(MultiGroup graddress, OutputStream output) throws IOException {
		this(graddress.getMULTICAST_ADDRESS(), graddress.getMULTICAST_PORT(), output);
	}

	public MulticastReceiver(String multicasthost, int multicastport, OutputStream out)
			throws IOException {
		receivebuf = new byte[4096];
		dgram = new DatagramPacket(receivebuf, receivebuf.length);

		address = InetAddress.getByName(multicasthost);
		port = multicastport;
		output = out;
	}

	public void startReceive() throws IOException {
		joinGroup();
		final MulticastSocket receivesocket = socket; // leaveGroup sets socket to null while the thread may still use it
		receiving = true;
		receivethread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (receiving) {
					// receive shrinks the packet length to the last datagram's size, so it is
					// reset to the full 4096 bytes each time; longer datagrams are cut to 4096.
					dgram.setLength(receivebuf.length);
					try {
						receivesocket.receive(dgram);
						output.write(dgram.getData(), 0, dgram.getLength());
					} catch (IOException e) {
						// Closing the socket in stopReceive makes receive throw. With the flag
						// already false this ends the loop, while errors during normal running are
						// printed and skipped.
						if (receiving) {
							e.printStackTrace();
							continue;
						}
						break;
					}
				}

			}
		});
		receivethread.start();
	}

	public void stopReceive() {
		receiving = false;
		leaveGroup();
		waitThreadTerminate();
	}

	// Polls the receiver thread state a bounded number of times.
	private void waitThreadTerminate() {
		// Waits up to 100 rounds of 10 ms, about one second; a terminating thread notifies waiters
		// on its Thread object, so the wait usually ends early. The reference is dropped even if
		// the thread is still running.
		int i = 0;
		while (i < 100) {
			synchronized (receivethread) {
				if (receivethread.getState() == State.TERMINATED) {
					break;
				}
				try {
					receivethread.wait(10);
				} catch (InterruptedException e) {
					break;
				}
			}
			i++;
		}
		receivethread = null;
	}

	private void leaveGroup() {
		try {
			socket.leaveGroup(address);
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket.close();
		socket = null;
	}

	private void joinGroup() throws IOException {
		System.out.println("MulticastReceiver.joinGroup(): Joinning " + address + ":" + port);
		socket = new MulticastSocket(port);
		socket.joinGroup(address);
	}

}
