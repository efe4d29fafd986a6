package com.talberia.utils.isdn;

/**
 * Thrown by the plans for what is not a phone number.
 */
public class UtilException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UtilException(String message) {
		super(message);
	}
}
