/*
 * Checked exception type with no fields or constructors of its own.
 */
package com.talberia.utils.telnet.server.exception;

public class TelnetServerException extends Exception {

    private static final long serialVersionUID = -3209995132359393036L;

}
