/*
 * Checks a telnet client against one fixed password. It prompts on the client's output, reads one
 * line from its input and compares that line exactly with the stored password.
 */
package com.talberia.utils.telnet.server.security;

import com.talberia.utils.telnet.server.TelnetClient;

import java.io.IOException;

public class SimpleAuthenticator implements Authenticator {

    private String password = null;

    public SimpleAuthenticator(String password) {
        this.password = password;
    }

    @Override
    public boolean authenticate(TelnetClient client) {
        // With no password configured, every client is refused.
        if (password == null) {
            return false;
        }
        try {
            client.getOut().write("Password: ");
            client.getOut().flush();
            String pass = "";
            int r;
            // Reads one byte at a time up to a newline, casting each byte to a char, so multi-byte
            // input is not decoded.
            while ((r = client.getIn().read()) != '\n') {
                // connection closed before the end of the line
                if (r == -1) {
                    return false;
                }
                char c = (char) r;
                // Dropping carriage returns makes CRLF and LF line endings compare the same.
                if (c != '\r') {
                    pass += c;
                }
            }
            return password.equals(pass);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, which refuses the client.
        return false;
    }

}
