/*
 * Tests SocketClient's TCP signal channel against a local server end. In the first test, an idle
 * channel with a 2 s timeout and no separate writer thread runs for 5 s; it must send PING and
 * keep a single connection. In the second test, the channel is pointed at a port where the
 * connection fails. It must report exactly one fatal error with code 1000, and no thread may be
 * left in runWriter. Server threads fill the shared lists and counter, and the test thread reads
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The TCP signal channel on its own: the ping that keeps it up, and a connection that fails. */
public class SignalChannelTest {
    /**
     * Every line the server end receives. It is synchronized because per-connection reader threads
     * add to it while the test thread reads it.
     */
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    /**
     * Codes passed to onFatal, in order, so the failing-connection test can require a single 1000.
     */
    private final List<Integer> fatal = Collections.synchronizedList(new ArrayList<>());
    /**
     * Incremented only by the accept thread, once per accepted socket, so a reconnect would show
     * up as a second count.
     */
    private int connections;

    /**
     * Builds a channel whose listener ignores every callback except onFatal, which records the
     * error code.
     */
    private SocketClient client(int port, boolean separateWriter, int timeoutSeconds) {
        SocketClient channel = new SocketClient();
        channel.listener = new ParserListener() {
            public void onElement(ResourceTable info, ResourceTable body, WvException error) {}
            public void onError(WvException e) {}
            public void onFatal(WvException e) { fatal.add(e.code); }
            public void onStart() {}
            public void onEnd() {}
            public void onServerRequest() {}
        };
        channel.configure("127.0.0.1", port, separateWriter, "c1", "s1", timeoutSeconds);
        return channel;
    }

    /** A server end that answers every line with OK. */
    private ServerSocket okServer() throws IOException {
        // Port 0 lets the system choose a free port, which the tests read back with getLocalPort;
        // the socket listens on loopback only.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket c = server.accept();
                    connections++;
                    BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    OutputStream out = c.getOutputStream();
                    new Thread(() -> {
                        try {
                            // The for update clause flushes after each OK, so every line gets its
                            // answer before the next line is read.
                            for (String line; (line = in.readLine()) != null; out.flush()) {
                                lines.add(line);
                                out.write("OK\r\n".getBytes());
                            }
                        } catch (IOException e) {
                            // the client closed the channel
                        }
                    }).start();
                }
            } catch (IOException e) {
                // the server end was closed
            }
        });
        // Daemon, so the endless accept loop cannot keep the JVM alive; closing the ServerSocket
        // makes accept throw and ends the loop.
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    @Test
    public void anIdleChannelWithoutAWriterThreadPingsAndKeepsItsConnection() throws Exception {
        ServerSocket server = okServer();
        SocketClient channel = client(server.getLocalPort(), false, 2);
        channel.start();
        // Five seconds cover more than two 2 s timeout periods, which leaves the idle channel time
        // to send its PING.
        Thread.sleep(5000);
        channel.disconnect();
        assertTrue(lines.toString(), lines.contains("PING"));
        // A single connection shows that the PING kept the first socket open rather than the
        // channel dropping it and reconnecting.
        assertEquals(1, connections);
        server.close();
    }

    @Test
    public void aChannelThatCannotConnectLeavesNoThreadRunning() throws Exception {
        // Nothing listens on this port, so the connection fails; the separate writer thread is on,
        // so its shutdown can be checked.
        SocketClient channel = client(Phone.freePort(), true, 240);
        channel.start();
        // Waits up to 5 s for the writer thread to finish, checking every 50 ms, before asserting
        // on it.
        long end = System.currentTimeMillis() + 5000;
        while (writerRuns() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(Collections.singletonList(1000), fatal);
        assertTrue("the writer thread still runs", !writerRuns());
    }

    /**
     * Scans the stack of every live thread for a frame of a method named runWriter. A method of
     * that name in any class counts, so it does not depend on thread names.
     */
    private static boolean writerRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().equals("runWriter")) {
                    return true;
                }
            }
        }
        return false;
    }
}
