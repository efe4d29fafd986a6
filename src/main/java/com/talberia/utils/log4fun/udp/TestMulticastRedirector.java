/*
 * Redirects both console streams to a fixed group and port, keeping local echo, and prints a
 * numbered line every 100 ms before restoring them. Running TestMulticastReceiver at the same time
 * shows the lines arriving.
 */
package com.talberia.utils.log4fun.udp;

import java.io.IOException;
import java.net.UnknownHostException;

public class TestMulticastRedirector {

	static final String multicastadd = "235.1.1.1";
	static final int multicastport = 7777;

	public static void main(String[] args) {
		try {
			MulticastRedirector redirector = new MulticastRedirector(
					new MulticastConfig.MultiGroup(multicastadd, multicastport));
			redirector.redirectSysOut(true);
			redirector.redirectSysErr(true);

			// 100 lines at 100 ms apart take about ten seconds.
			for (int i = 0; i < 100; i++) {
				System.out.println(i + ". Cong hoa xa hoi chu nghia viet nam");
				Thread.sleep(100);
			}

			redirector.unRedirectSysOut();
			redirector.unRedirectSysErr();

			// Printed after the streams are restored, so it appears only locally.
			System.out.println("Cong hoa xa hoi chu nghia viet nam");

		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
