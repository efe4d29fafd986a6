/*
 * Supplies the built-in commands that every TelnetServer registers from its constructor.
 * processCommand finds each method by its annotation's command name and invokes it statically:
 * quit ends the session by throwing the quit signal, and help walks the server's command map and
 * writes one line per command to the client's writer.
 */
package com.talberia.utils.telnet.server;

import java.io.IOException;
import java.lang.reflect.Method;

public class DefaultCommands {
    /**
     * Takes no parameters, so it is invoked with an empty argument array; the TSQuit arrives
     * wrapped in InvocationTargetException and processCommand rethrows it to the client loop,
     * which writes Goodbye.
     */
    @TelnetCommand(command = "quit" , help = "Terminate the telnet session", usage = "quit")
    public static void quit() throws TelnetServer.TSQuit {
        throw new TelnetServer.TSQuit();
    }

    @TelnetCommand(command = "help", help = "Display listing of available commands", usage = "help")
    public static void help(TelnetClient cli, TelnetServer srv) throws TelnetServer.TSQuit{
        // Lines come out in the HashMap's iteration order, which is not fixed.
        for (Method m: srv.getCommands().values()) {
            TelnetCommand annotation = m.getAnnotation(TelnetCommand.class);

            try {
                cli.getOut().write("\t");
                // A leading star marks admin-only commands; the others get a space so the columns
                // line up.
                cli.getOut().write(annotation.admin() ? "*" : " ");
                cli.getOut().write(annotation.usage().length() == 0 ? annotation.command() : annotation.usage());
                cli.getOut().write("\t- ");
                cli.getOut().write(annotation.help());
                cli.getOut().write("\n");
                cli.getOut().flush();
            }
            catch (IOException e) {
                e.printStackTrace();
                // A failed write means the connection can't be used, so the session ends instead
                // of the loop continuing.
                throw new TelnetServer.TSQuit();
            }
        }
    }
}
