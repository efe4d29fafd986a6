/*
 * Stand-in for com.sun.xml.internal.ws.util.UtilException, a JDK 8-internal
 * class that Java 17 no longer holds and no registry serves: an unchecked
 * exception with a message, as the isdn plans throw and catch it.
 */
package com.sun.xml.internal.ws.util;

public class UtilException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UtilException(String message) {
		super(message);
	}
}
