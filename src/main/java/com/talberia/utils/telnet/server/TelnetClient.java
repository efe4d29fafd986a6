/*
 * Serves one connected socket on its own thread, which the constructor starts once the I/O streams
 * are open. run writes the greeting and runs the server's optional authenticator. It then
 * repeatedly writes the prompt, reads a line one char at a time and passes it to
 * TelnetServer.processCommand. Signals thrown back for quit, unknown command or server shutdown
 * are caught per line and decide whether the loop goes on. shutdown removes the client from the
 * server's list, writes a last message and closes the socket; it is called from run and also from
 * the server while it stops.
 */
package com.talberia.utils.telnet.server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TelnetClient implements Runnable{

    private Socket socket;
    /**
     * Set true when run begins and cleared by shutdown or by any fatal read or write path; the
     * loop checks it before each prompt.
     */
    private boolean running = false;
    private TelnetServer server = null;
    private OutputStreamWriter out = null;
    private InputStreamReader in = null;
    private Thread thr;
    /**
     * Selects the admin prompt and allows admin-only commands; Ctrl-D clears it instead of
     * quitting.
     */
    private boolean adminMode = false;
    /**
     * Holds the most recent command lines, oldest first, and is trimmed to commandHistoryLimit
     * after each command.
     */
    private List<String> commandHistory;
    private int commandHistoryLimit = 100;

    protected Log logger = LogFactory.getLog("TelnetClient");

    public TelnetClient(Socket sock, TelnetServer serv) {
        // The thread is created first so that its name carries the remote address. It starts only
        // at the end, after out and in exist, because run uses both at once.
        thr = new Thread(this);
        thr.setName("TelnetServer client from " + sock.getRemoteSocketAddress().toString());
        this.commandHistory = new LinkedList<String>();

        socket = sock;
        server = serv;

        try {
            out = new OutputStreamWriter(socket.getOutputStream());
            in = new InputStreamReader(socket.getInputStream());
        }
        catch (IOException e) {
            e.printStackTrace();
            logger.warn("Failed to get I/O streams from client");
            // out is still null here, so shutdown writes nothing and only closes the socket; the
            // thread is never started.
            shutdown("Oops");
            return;
        }

        thr.start();
    }

    public boolean isInAdminMode() {
        return adminMode;
    }

    public void setAdminMode(boolean mode) {
        adminMode = mode;
    }

    @Override
    public void run() {
        // new TelnetServer client
        running = true;

        try {
            // The greeting is not flushed here; it goes out at the next flush of this writer.
            out.write(server.getGreeting() + "\n");
            // A null authenticator accepts every connection without a check.
            if (server.getAuthenticator() != null
                    && ! server.getAuthenticator().authenticate(this))
            {
                logger.info("Client failed to authenticate: " + socket.getRemoteSocketAddress().toString());
                shutdown("Authentication failed\n");
                return;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            // An I/O error during the greeting or authentication skips the command loop and goes
            // straight to the final shutdown.
            running = false;
        }

        while (running && socket.isConnected()) {
            try {
                out.write(server.getPrompt(this));
                out.flush();

                String line = "";
                int c;

                try {
                    // Carriage returns are dropped, so "\n" and "\r\n" line endings give the same
                    // text.
                    while ((c = in.read()) != '\n')
                        if (c == -1) {
                            // At end of stream the session stops, but a partial line typed so far
                            // is still run below.
                            running = false;
                            break;
                        } else {
                            // Ctrl-D leaves admin mode and keeps reading the same line. Outside
                            // admin mode it quits through the same TSQuit handler as the quit
                            // command.
                            if (c == TelnetServer.ControlD) {
                                if (isInAdminMode())
                                    setAdminMode(false);
                                else
                                    throw new TelnetServer.TSQuit();
                            } else if (c == TelnetServer.ControlC) {
                                // Ctrl-C throws away what was typed, so the empty line is skipped
                                // and a fresh prompt appears.
                                line = "";
                                break;
                            } else if (c != (int) '\r')
                                line += (char) c;
                        }
                } catch (SocketException e) {
                    running = false;
                }

                // A line is recorded only when processCommand returns normally; a line that throws
                // quit, unknown-command or shutdown never reaches the history.
                if (line.length() > 0) {
                    server.processCommand(line, this);
                    commandHistory.add(line);
                    // Example: with the default limit of 100, the 101st command pushes out the
                    // entry at index 0. If the limit was lowered, several entries are dropped at
                    // once.
                    while (commandHistory.size() > commandHistoryLimit) {
                        commandHistory.remove(0);
                    }
                }
            }
            catch (TelnetServer.TSQuit q) {
                try {
                    out.write("Goodbye\n");
                    logger.info("Client logged out");
                    out.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    logger.info("IOException logging out");
                }
                running = false;
            }
            catch (TelnetServer.TSUnknownCommand e) {
                try {
                    out.write("[ERROR] Unknown command: " + e.command + "\n");
                    logger.info("Unknown command: " + e.command);
                    out.flush();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    logger.info("IOException reporting unknown command");
                }
            }
            catch (TelnetServer.TSShutdown e) {
                // processCommand has already called server.shutdown, which closed the listening
                // socket, so this second call returns at once; the client's own socket is then
                // closed.
                server.shutdown();
                shutdown("\nShutting down the telnet server\n");
                logger.info("Shutting down the telnet server");
                running = false;
            }
            catch (IOException e) {
                e.printStackTrace();
                logger.info("IOException reporting server shutdown");
                running = false;
            }

        }

        logger.info("Client exiting");
        // Every exit from the loop reaches this shutdown, even when an earlier handler already
        // closed the socket.
        shutdown("Client done\n");
    }

    synchronized
    public InputStreamReader getIn() {
        return in;
    }

    public OutputStreamWriter getOut() {
        return out;
    }

    public boolean isRunning() {
        return running;
    }

    public void shutdown(String message) {
        // While the server stops, its run walks the client list and calls this for each client.
        // Removal is skipped once the server is no longer running, so the list is not changed
        // during that walk.
        if (server.isRunning())
            server.clientDone(this);

        try {
            if (message != null && out != null) {
                out.write(message);
                out.flush();
            }
        }
        catch (IOException e) {
            // This method can run more than once per client; write and close failures on a closed
            // socket are only logged.
            logger.info("Got IOException: " + e.getLocalizedMessage());
        }

        running = false;
        try {
            socket.close();
        } catch (IOException e) {
            logger.info("Got IOException: " + e.getLocalizedMessage());
        }
    }

    public int getCommandHistoryLimit() {
        return commandHistoryLimit;
    }

    public void setCommandHistoryLimit(int commandHistoryLimit) {
        // Takes effect after the next command, when the history is trimmed.
        this.commandHistoryLimit = commandHistoryLimit;
    }

    public List<String> getCommandHistory() {
        // Returns the field itself, so later commands keep changing what the caller sees.
        return commandHistory;
    }
}
