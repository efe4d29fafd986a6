package com.talberia.utils.telnet.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import com.talberia.utils.telnet.server.security.SimpleAuthenticator;

public class TelnetServerTest {
    public static class Handlers {
        static int hooks;

        @TelnetCommand(command = "add", usage = "add <name> <n>", help = "Adds one to n")
        public static void add(TelnetClient cli, String name, Integer n) throws IOException {
            cli.getOut().write(name + "=" + (n + 1) + "\n");
        }

        @TelnetCommand(command = "admin", help = "Enters admin mode")
        public static void admin(TelnetClient cli, TelnetServer srv, String pass) {
            cli.setAdminMode(srv.checkAdminPassword(pass));
        }

        @TelnetCommand(command = "secret", admin = true)
        public static void secret(TelnetClient cli) throws IOException {
            cli.getOut().write("secret run\n");
        }

        @TelnetCommand(command = "stop")
        public static void stop() throws TelnetServer.TSShutdown {
            throw new TelnetServer.TSShutdown();
        }

        public static void hook() {
            hooks++;
        }
    }

    private TelnetServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.shutdown();
    }

    private int start(int limit) throws IOException {
        server = new TelnetServer(0, "srv", limit);
        server.setGreeting("Hi");
        server.addCommandHandler(Handlers.class);
        server.start();
        return server.socket.getLocalPort();
    }

    /** A telnet user: types lines and reads what comes back */
    static class Session {
        final Socket socket;
        final InputStream in;
        final OutputStream out;

        Session(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(5000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        String until(String end) throws IOException {
            StringBuilder text = new StringBuilder();
            int c;
            while (!text.toString().endsWith(end) && (c = in.read()) != -1)
                text.append((char) c);
            return text.toString();
        }

        String type(String line, String end) throws IOException {
            out.write((line + "\r\n").getBytes());
            out.flush();
            return until(end);
        }
    }

    @Test
    public void aSessionRunsTheCallersCommandsHelpAndQuit() throws Exception {
        Session s = new Session(start(5));
        assertEquals("Hi\nsrv >", s.until("srv >"));
        String help = s.type("help", "srv >");
        assertTrue(help, help.contains("\t add <name> <n>\t- Adds one to n\n"));
        assertTrue(help, help.contains("\t*secret\t- \n"));
        assertTrue(help, help.contains("\t quit\t- Terminate the telnet session\n"));
        assertEquals("x=42\nsrv >", s.type("add x 41", "srv >"));
        assertEquals("[ERROR] Unknown command: nope\nsrv >", s.type("nope 1", "srv >"));
        assertEquals("srv >srv >x=1\nsrv >", s.type("add y 1\u0003\r\nadd x 0", "x=1\nsrv >"));
        assertEquals("Goodbye\nClient done\n", s.type("quit", "done\n"));
        assertEquals(-1, s.in.read());
    }

    @Test
    public void thePasswordIsAskedBeforeThePrompt() throws Exception {
        int port = start(5);
        server.setAuthenticator(new SimpleAuthenticator("pw"));
        Session wrong = new Session(port);
        wrong.until("Password: ");
        assertEquals("Authentication failed\n", wrong.type("bad", "failed\n"));
        assertEquals(-1, wrong.in.read());
        Session right = new Session(port);
        right.until("Password: ");
        assertEquals("srv >", right.type("pw", "srv >"));
    }

    @Test
    public void adminCommandsRunOnlyInAdminMode() throws Exception {
        Session s = new Session(start(5));
        server.setAdminPassword("root");
        s.until("srv >");
        assertEquals("[ERROR] Must be in admin mode\nsrv >", s.type("secret", "srv >"));
        assertEquals("srv >", s.type("admin guess", "srv >"));
        assertEquals("srv #", s.type("admin root", "srv #"));
        assertEquals("secret run\nsrv #", s.type("secret", "srv #"));
    }

    @Test
    public void connectionsPastTheLimitAreRefused() throws Exception {
        int port = start(1);
        new Session(port).until("srv >");
        assertEquals("[ERROR] Exceeded maximum number of connections: 1\n", new Session(port).until("1\n"));
    }

    @Test
    public void aShutdownRunsItsHooksOnce() throws Exception {
        Session s = new Session(start(5));
        server.addShutdownHook(Handlers.class.getMethod("hook"));
        Handlers.hooks = 0;
        s.until("srv >");
        s.out.write("stop\r\n".getBytes());
        while (s.in.read() != -1)
            ; // until the server has closed the connection
        server.shutdown();
        assertFalse(server.isRunning());
        assertEquals(1, Handlers.hooks);
    }

    @Test
    public void aShutdownAtOnceAfterStartOrWithNoStartStopsTheServer() throws Exception {
        server = new TelnetServer(0, "srv", 5);
        server.addShutdownHook(Handlers.class.getMethod("hook"));
        Handlers.hooks = 0;
        server.start();
        server.shutdown();
        assertFalse(server.isRunning());
        assertEquals(1, Handlers.hooks);
        TelnetServer idle = new TelnetServer(0);
        idle.shutdown();
        new TelnetServer(idle.socket.getLocalPort()).shutdown();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void theOnePerJvmStaticCalls() throws Exception {
        TelnetServer.start(0, "", 5);
        server = TelnetServer.instance();
        TelnetServer.addHandler(Handlers.class);
        TelnetServer.start(0, "other", 5);
        assertSame(server, TelnetServer.instance());
        Session s = new Session(server.socket.getLocalPort());
        assertEquals("\n >x=2\n >", s.type("add x 1", "x=2\n >"));
        TelnetServer.shutdownServer();
        assertFalse(server.isRunning());
    }
}
