package com.talberia.utils.debug;

public class DebugUtil {

	/**
	 * Shows the message on the console
	 */
	public static void show(String message) {
		System.out.println(message);
	}
}
