/*
 * Marks a public static method as a telnet command; runtime retention lets addCommandHandler and
 * processCommand read it through reflection.
 */
package com.talberia.utils.telnet.server;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TelnetCommand {
    /**
     * Key in the server's command map, matched against the first whitespace-separated token of a
     * line; a later method with the same name replaces the earlier one.
     */
    public String command();
    public String usage() default "";
    public String help() default "";
    public boolean admin() default false;
}
