/*
 * Tests NettySocketImpl against a plain ServerSocket on loopback that the test accepts and then
 * reads and writes line by line. Listener callbacks become strings on the events queue. Unlike
 * HttpJobsTest, next() returns null after 5 seconds rather than failing at once, so a missing
 * event shows up as a mismatch against null. Each test opens its own server, and tearDown
 * disconnects the client and closes the server.
 */
package net.renroria.mobile.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.renroria.mobile.android.log.AndroidLogger;
import net.renroria.mobile.android.net.protocol.PingInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The test's own loopback peer stands in for the game's server.
 */
@RunWith(RobolectricTestRunner.class)
public class NettySocketImplTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * A single client instance is reused across every connect and disconnect within a test.
     */
    private final NettySocketImpl socket = new NettySocketImpl(new AndroidLogger());
    private ServerSocket server;
    private Socket peer;
    private BufferedReader fromClient;
    private PrintWriter toClient;

    private final NetworkInterfaceListener listener = new NetworkInterfaceListener() {
        @Override
        public void connected() {
            events.add("connected");
        }

        @Override
        public void disconnected(boolean unexpected) {
            events.add("disconnected " + unexpected);
        }

        @Override
        public void messageReceived(String message) {
            events.add("message " + message);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port; the backlog is 1 and the server listens on loopback only.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when the test has already disconnected or its peer has closed.
        socket.disconnect();
        server.close();
    }

    private void connect() throws Exception {
        // The client connects first, and accept() then blocks until that connection is queued.
        // "connected" must be the first event and the state must read CONNECTED.
        socket.connect(listener, "127.0.0.1", server.getLocalPort());
        peer = server.accept();
        fromClient = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
        toClient = new PrintWriter(peer.getOutputStream(), true);
        assertEquals("connected", next());
        assertEquals(NetworkInterface.State.CONNECTED, socket.getState());
    }

    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void connectsSendsReceivesLinesAndDisconnects() throws Exception {
        connect();
        // The non-ASCII character and readLine together check UTF-8 encoding and newline framing
        // of what is sent.
        socket.send("hello ü");
        assertEquals("hello ü", fromClient.readLine());
        toClient.println("welcome");
        toClient.println("second");
        // Two printed lines must arrive as two messages in order, so the client splits what it
        // reads on newlines.
        assertEquals("message welcome", next());
        assertEquals("message second", next());

        socket.disconnect();
        // The state already reads DISCONNECTED when disconnect returns. The event, with
        // unexpected=false, is taken from the queue afterwards.
        assertEquals(NetworkInterface.State.DISCONNECTED, socket.getState());
        assertEquals("disconnected false", next());
        // The peer reads end of stream, so the client has closed its side.
        assertNull(fromClient.readLine());

        // Connecting again at once gives a link as good as the first.
        for (int round = 0; round < 5; round++) {
            connect();
            socket.disconnect();
            assertEquals("disconnected false", next());
        }
        connect();
        toClient.println("back");
        assertEquals("message back", next());
        // After the last message, 300 ms must pass with no stray event.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void peerClosingOrNoPeerIsAnUnexpectedDisconnect() throws Exception {
        connect();
        // A close from the peer's side must be reported as unexpected=true.
        peer.close();
        assertEquals("disconnected true", next());
        assertEquals(NetworkInterface.State.DISCONNECTED, socket.getState());

        int port = server.getLocalPort();
        server.close();
        // Connecting to a port with no listener reports "disconnected true" and no "connected"
        // event.
        socket.connect(listener, "127.0.0.1", port);
        assertEquals("disconnected true", next());
    }

    @Test
    public void readTimeoutClosesAQuietLinkUnlessPingsKeepItAlive() throws Exception {
        // With a 400 ms read timeout and a ping message of "ping", the peer must see "ping" lines,
        // and each "pong" it sends back arrives as an ordinary message.
        socket.setReadTimeout(400);
        socket.setPingInterface(new PingInterface() {
            @Override
            public String getPingMessage() {
                return "ping";
            }
        });
        connect();
        // A healthy server answers each ping, so the link outlives the timeout.
        for (int i = 0; i < 4; i++) {
            assertEquals("ping", fromClient.readLine());
            toClient.println("pong");
            assertEquals("message pong", next());
        }
        assertEquals(NetworkInterface.State.CONNECTED, socket.getState());

        // A server that stops answering is timed out.
        assertEquals("disconnected true", next());
    }

    @Test
    public void pausedLinkHoldsMessagesUntilResumed() throws Exception {
        connect();
        socket.pauseReceivingResponses();
        // The sleep places the peer's write after the pause has been requested.
        Thread.sleep(100);
        toClient.println("held");
        // While paused, the line is not delivered within 300 ms; after resuming it arrives, so it
        // was held rather than dropped.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));

        socket.resumeReceivingResponses();
        assertEquals("message held", next());
    }
}
