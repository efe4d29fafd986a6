/*
 * Contract for checking a connected telnet client, reporting whether it passed.
 */
package com.talberia.utils.telnet.server.security;

import com.talberia.utils.telnet.server.TelnetClient;

public interface Authenticator {
    boolean authenticate(TelnetClient client);
}
