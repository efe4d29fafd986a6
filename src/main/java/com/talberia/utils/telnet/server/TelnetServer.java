/*
 * Listens on a TCP port and hands each accepted socket to a new TelnetClient thread, up to a
 * connection limit. It runs the lines those clients read as annotated static command methods.
 * Commands are collected by reflection into a name-to-method map, and processCommand picks one by
 * the first token, checks admin rights, fills its parameters by type and invokes it. Quit,
 * shutdown and unknown-command results travel back to the client as Throwable subclasses. The
 * constructor binds the socket, but nothing is accepted until start launches the accept thread;
 * shutdown runs the hooks, closes the socket and waits briefly for that thread, which then
 * disconnects the remaining clients.
 */
package com.talberia.utils.telnet.server;

import com.talberia.utils.telnet.server.security.Authenticator;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*

This code allows you to either instance a single TelnetServer per JVM via static methods OR use it normally with new
TelnetServer() followed by a start()

 */

public class TelnetServer implements Runnable {
    protected Log logger = LogFactory.getLog(TelnetServer.class);

    /**
     * Null means admin mode is off, as adminModeEnabled reports; checkAdminPassword compares
     * against it.
     */
    private String adminPassword = null;
    private Authenticator authenticator = null;
    /**
     * Keyed by the annotation's command name.
     */
    private Map<String, Method> commands = new HashMap<String, Method>();
    private String greeting = null;
    private String prompt = null;
    /**
     * Static no-argument methods that shutdown invokes in the order they were added.
     */
    private List<Method> shutdownHooks;
    private Thread thr;

    /**
     * Client threads remove themselves while the accept thread adds, hence the synchronized
     * wrapper; iterating still needs an explicit lock on the list, as run takes at the end.
     */
    protected List<TelnetClient> clients;
    protected int connectionLimit = 10;
    protected int port = 9777;
    protected boolean running = false;

    /**
     * Extends Throwable rather than Exception, so a catch (Exception) inside a command will not
     * intercept it; it ends one session.
     */
    public static class TSQuit extends Throwable {
        private static final long serialVersionUID = 2454180509089281482L;
    }

    /**
     * Thrown by a command to stop the whole server, not just the session that calls it.
     */
    public static class TSShutdown extends Throwable {
        private static final long serialVersionUID = -6021653614217081617L;
    }

    /**
     * Carries the unknown first token so the client can repeat it in its error line.
     */
    public static class TSUnknownCommand extends Throwable {
        private static final long serialVersionUID = 8418754188601554802L;
        public String command;

        public TSUnknownCommand(String s) {
            command = s;
        }
    }

    public static final String ADMIN_PROMPT = " #";

    public static final int ControlC = 3;
    public static final int ControlD = 4;

    public static final int DEFAULT_MAX_CONN = 100;

    public static final int DEFAULT_PORT = 9777;

    public static final String USER_PROMPT = " >";

    /**
     * Works on the shared instance only and does nothing before a static start has created it.
     */
    @Deprecated
    public static void addHandler(Class<?> c) {
        if (instance != null)
            instance.addCommandHandler(c);
    }

    @Deprecated
    public static TelnetServer instance() throws IOException {
        if (instance != null)
            return instance;

        // start() already launches the server thread
        start(DEFAULT_PORT, "", 5);

        return instance;
    }

    // test
    public static void main(String[] args) throws IOException, InterruptedException {
        TelnetServer telnet = new TelnetServer(8808, "server", 5);
        telnet.setGreeting("Welcome to telnet");
        telnet.start();
        // Keeps the main thread alive until shutdown clears running.
        while (telnet.isRunning()) {
            Thread.sleep(100);
        }
    }

    @Deprecated
    public static void shutdownServer() {
        if (instance == null) {
            System.err.println("Not running in sungleton mode");
            return;
        }
        instance.shutdown();
    }

    @Deprecated
    public static void start(int port, String prompt, int connLim) throws IOException {
        if (instance == null) {
            instance = new TelnetServer(port, prompt, connLim);
            instance.start();
        } else {
            System.out.println("Already started");
        }
    }

    public TelnetServer(int port) throws IOException {
        // The default prompt "telnet" shows as "telnet >" for users and "telnet #" in admin mode.
        this(port, "telnet", DEFAULT_MAX_CONN);
    }

    public TelnetServer(int port, String prompt) throws IOException {
        this(port, prompt, DEFAULT_MAX_CONN);
    }

    public TelnetServer(int port, String prompt, int connLim) throws IOException {
        this.port = port;
        this.prompt = prompt;
        // Binds at once, so a busy port fails here with IOException rather than in start; address
        // reuse is set before bind, which it must be to take effect.
        this.socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(this.port));
        clients = Collections.synchronizedList(new LinkedList<TelnetClient>());
        shutdownHooks = new LinkedList<Method>();
        connectionLimit = connLim;
        thr = new Thread(this);
        thr.setName("TelnetServer");
        // quit and help are registered first, so a later handler that uses the same names replaces
        // them.
        addCommandHandler(DefaultCommands.class);
    }

    public void addCommandHandler(Class<?> c) {
        // getMethods returns only public methods, inherited ones included; they must be static
        // because processCommand invokes them with a null target.
        for (Method m : c.getMethods()) {
            if (m.isAnnotationPresent(TelnetCommand.class))
                commands.put(m.getAnnotation(TelnetCommand.class).command(), m);
        }
    }

    public void addShutdownHook(Method m) {
        // The method must be static and take no arguments, since shutdown invokes it with a null
        // target and no arguments.
        shutdownHooks.add(m);
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }

    public String getGreeting() {
        return greeting == null ? "" : greeting;
    }

    public int getPort() {
        return port;
    }

    public String getPrompt(TelnetClient cli) {
        if (prompt == null)
            return "";
        // Example: prompt "server" gives "server >", or "server #" in admin mode.
        return prompt + (cli.isInAdminMode() ? ADMIN_PROMPT : USER_PROMPT);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Example: the line "kick bob 5" against a method taking (TelnetClient, String, Integer) gives
     * the arguments [client, "bob", 5]; with just "kick", both the String and the Integer get
     * null.
     */
    public void processCommand(String line, TelnetClient client) throws TSQuit, TSShutdown, TSUnknownCommand, IOException {
        // A null line is treated as the end of the session.
        if (line == null)
            throw new TSQuit();
        if (line.trim().length() == 0)
            return;


        // Splits on whitespace. The first token names the command, and the rest feed the String
        // and Integer parameters in declaration order.
        StringTokenizer st = new StringTokenizer(line);
        String cmd = st.nextToken();

        if (!commands.containsKey(cmd))
            throw new TSUnknownCommand(cmd);

        Method m = commands.get(cmd);

        // check if you're allowed to run this command
        if (m.getAnnotation(TelnetCommand.class).admin()
                && !client.isInAdminMode())
        {
            try {
                client.getOut().write("[ERROR] Must be in admin mode\n");
                logger.info("Client attempted to execute admin command");
                client.getOut().flush();
            }
            catch (IOException e) {
                e.printStackTrace();
                logger.info("Failed to send response to client");
                throw new TSQuit();
            }
            return;
        }

        try {
            Vector<Object> args = new Vector<Object>();
            for (Class<?> cls : m.getParameterTypes()) {
                if (cls.equals(TelnetClient.class))
                    args.add(client);
                else if (cls.equals(TelnetServer.class))
                    args.add(this);
                else if (cls.equals(String.class))
                    if (st.hasMoreTokens())
                        args.add(st.nextToken());
                    else
                        args.add(null);
                else if (cls.equals(Integer.class))
                    if (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        Integer i = new Integer(s);
                        args.add(i);
                    }
                    else
                        args.add(null);
                else
                    logger.info("Unknown parameter type: " + cls.getName());
            }

            // The null target is why command methods must be static.
            m.invoke(null, args.toArray());
            logger.info("Executed command: " + line);

           }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            logger.info("[ERROR] Command failed with IllegalArgumentException");
            client.getOut().write("[ERROR] Command failed with IllegalArgumentException\n");
            client.getOut().flush();
            // Each reflection failure is reported to the client and then ends its session through
            // TSQuit.
            throw new TSQuit();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
            logger.info("[ERROR] Command failed with IllegalAccessException");
            client.getOut().write("[ERROR] Command failed with IllegalAccessException\n");
            client.getOut().flush();
            throw new TSQuit();
        }
        catch (InvocationTargetException e){
            // Signals thrown inside a command arrive wrapped. TSQuit is unwrapped for the client
            // loop, while TSShutdown stops the server here before it reaches the client.
            if (e.getCause() instanceof TSQuit)
                throw (TSQuit) e.getCause();
            else if (e.getCause() instanceof TSShutdown) {
                shutdown();
                throw (TSShutdown) e.getCause();
            }
            else {
                e.printStackTrace();
                logger.info("[ERROR] Command failed with InvocationTargetException");
                client.getOut().write("[ERROR] Command failed with InvocationTargetException\n");
                client.getOut().flush();
                throw new TSQuit();
            }
        }
    }

    @Override
    public void run() {
        while (running) {
            Socket cli = null;
            try {
                logger.info("TelnetServer listening for connections on " + port);
                // accept blocks until a connection arrives; when shutdown closes the socket, it
                // throws SocketException, which leaves this loop.
                while (! socket.isClosed() && ((cli = socket.accept()) != null)) {
                    logger.info("Client connected");
                    // Example: with a limit of 5 and five clients in the list, a sixth connection
                    // gets the error line and is closed at once; slots free up as clients call
                    // clientDone.
                    if (clients.size() < connectionLimit) {
                        clients.add(new TelnetClient(cli, this));
                    }
                    else {
                        try {
                            cli.getOutputStream().write(
                                new String("[ERROR] Exceeded maximum number of connections: " + connectionLimit + "\n").getBytes()
                            );
                        } catch (IOException e) {
                            logger.info("Failed to tell a client that the connection limit is reached");
                        }
                        cli.close();
                    }
                }
            } catch (SocketException e) {
                shutdown();
            } catch (IOException e) {
                e.printStackTrace();
                shutdown();
            }
        }

        // server stopped, tell the remaining clients
        synchronized (clients) {
            // running is already false, so each client's shutdown skips removing itself and the
            // list stays unchanged during this walk.
            for (TelnetClient tc: clients) {
                tc.shutdown("\nTelnet Server is shutting down\n");
            }
        }
    }

    public void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void shutdown() {
        // Returns early once the socket is closed, so a repeat call, such as the client's after
        // processCommand's, does nothing.
        if (socket.isClosed()) return;
        running = false;
        for (Method m: shutdownHooks) {
            try {
                // A failing hook is logged and the remaining hooks still run; all hooks run before
                // the socket closes.
                m.invoke(null, null);
            }
            catch (IllegalArgumentException e) {
                logger.warn("Invalid shutdown hook method args. Should be no args.", e);
            }
            catch (IllegalAccessException e) {
                logger.warn("", e);
            }
            catch (InvocationTargetException e) {
                logger.warn("", e);
            }
        }

        try {
            socket.close();
            // Waits at most one second for the accept thread to finish.
            thr.join(1000);
        }
        catch (InterruptedException e) {
            logger.warn("", e);
        } catch (IOException e) {
            logger.warn("", e);
        }
    }

    public void start() {
        // running must be true before the thread starts, or run's loop exits at once; a second
        // start fails in Thread.start with IllegalThreadStateException.
        running = true;
        thr.start();
    }

    protected ServerSocket socket = null;

    protected void clientDone(TelnetClient client) {
        // Called from TelnetClient.shutdown to free a connection slot.
        if (clients.contains(client))
            clients.remove(client);
    }

    @Override
    protected void finalize() throws Throwable {
        socket.close();
    }

    public void setAdminPassword(String pass) {
        this.adminPassword = pass;
    }

    public Map<String, Method> getCommands() {
        // Returns the map itself, which help walks directly.
        return commands;
    }

    public boolean checkAdminPassword(String pass) {
        return adminPassword.equals(pass);
    }

    public boolean adminModeEnabled() {
        if (adminPassword != null)
            return true;
        return false;
    } 

    private static TelnetServer instance = null;
}
