/*
 * Listens on a fixed multicast group and port, the same ones TestMulticastRedirector sends to, and
 * echoes every datagram to the console for two minutes before stopping.
 */
package com.talberia.utils.log4fun.udp;

import java.io.IOException;
import java.net.UnknownHostException;

public class TestMulticastReceiver {

	static final String multicastadd = "235.1.1.1";
	static final int multicastport = 7777;

	public static void main(String[] args) {
		MulticastReceiver receiver = null;
		try {
			receiver = new MulticastReceiver(
					new MulticastConfig.MultiGroup(multicastadd, multicastport), System.out);
			receiver.startReceive();
			Thread.sleep(120000);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// receiver is null only when the constructor threw, e.g. for an unresolvable host.
		if (receiver != null) {
			receiver.stopReceive();
		}
	}

}
