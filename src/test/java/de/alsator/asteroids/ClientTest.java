/*
 * Drives the real Client main class in a child JVM on the test's own classpath, with the test
 * acting as server on a loopback socket. Each test starts the client, receives its 8-byte key
 * packets, and answers with frames built by Picture or with plain text replies. It then checks the
 * merged output once the process has ended. The 20-second socket timeout and process wait keep a
 * stuck client from hanging the suite.
 */
package de.alsator.asteroids;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the client as its users do, in a process of its own, against a UDP socket of the test's.
 */
class ClientTest {

    private final DatagramSocket server;
    private final String port;
    /**
     * Reused for every receive; after each one it holds the client's address, which reply sends
     * back to.
     */
    private final DatagramPacket in = new DatagramPacket(new byte[8], 8);

    ClientTest() throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed number.
        server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        server.setSoTimeout(20000);
        port = String.valueOf(server.getLocalPort());
    }

    @AfterEach
    void close() {
        server.close();
    }

    private static Process start(String... args) throws Exception {
        // The child's classpath is the location Client's classes were loaded from, so it runs the
        // same compiled code as the test.
        List<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp",
            new File(Client.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
            Client.class.getName()));
        command.addAll(Arrays.asList(args));
        // Its standard input stays open, as ENTER or EOF would end play.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /**
     * Waits at most 20 seconds, then kills the child and fails; reading only after exit returns
     * everything written, with stdout and stderr merged.
     */
    private static String output(Process client) throws Exception {
        if (!client.waitFor(20, TimeUnit.SECONDS)) {
            client.destroyForcibly();
            fail("the client did not end");
        }
        return new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Answers whoever sent the last packet received into in, so it must follow a receive.
     */
    private void reply(byte[] data) throws Exception {
        server.send(new DatagramPacket(data, data.length, in.getSocketAddress()));
    }

    @Test
    void printsUsage() throws Exception {
        // With no arguments the client prints the usage text and exits on its own, so output
        // returns without hitting the timeout.
        assertTrue(output(start()).contains("Usage: java de.alsator.asteroids.Client"));
        String out = output(start("-x", "localhost"));
        assertTrue(out.contains("Unknown option '-x'") && out.contains("Usage:"), out);
    }

    @Test
    void playsUntilGameOver() throws Exception {
        Process client = start("127.0.0.1", port);
        server.receive(in);
        // Byte 7 is the value the server is to echo back as the frame's ping; it is 0 in the first
        // packet.
        assertEquals("ctmame", new String(in.getData(), 0, 6, StandardCharsets.US_ASCII));
        assertEquals(0, in.getData()[7]);
        // The ship points along +x, an asteroid lies above it.
        reply(new Picture().score(120).ship(512, 384, 0).labs(512, 584, 0).jsrl(0x8f3).packet(1, 0));
        server.receive(in);
        assertEquals(0x10, in.getData()[6]);
        // Byte 6 carries the keys: 0x10 is the left turn toward the asteroid above. Byte 7 now
        // echoes frame number 1.
        assertEquals(1, in.getData()[7]);
        // A text reply instead of a 1026-byte frame ends play, and the output shows it along with
        // the last score, 120.
        reply("game over".getBytes(StandardCharsets.US_ASCII));

        String out = output(client);
        assertTrue(out.contains("1: Ship on the field"), out);
        assertTrue(out.contains("Received: game over\nScore 120\nQuit playing, connection closed"), out);
        // The frame's ping of 0 matched the 0 the client had sent, so no mismatch may be reported.
        assertFalse(out.contains("Wrong ping"), out);
    }

    @Test
    void quitsOnEnter() throws Exception {
        Process client = start("127.0.0.1", port);
        // ENTER on the child's standard input asks it to quit.
        client.getOutputStream().write('\n');
        client.getOutputStream().flush();
        // The loop sees the key once its current frame is in; it then sends all keys released.
        for (int i = 0; i < 100 && !client.waitFor(50, TimeUnit.MILLISECONDS); i++) {
            // Keeps serving frames, echoing byte 7 as the ping, until the child exits or 100
            // rounds pass.
            server.receive(in);
            reply(new Picture().packet(i, in.getData()[7]));
        }
        assertTrue(output(client).contains("Quit playing, connection closed"));
    }

    @Test
    void quitsWhenBusy() throws Exception {
        Process client = start("127.0.0.1", port);
        server.receive(in);
        // busy ends play at once, without any frame.
        reply("busy".getBytes(StandardCharsets.US_ASCII));
        assertTrue(output(client).contains("Received: busy\nQuit playing, connection closed"));
    }

    @Test
    void timesOutOnASilentServer() throws Exception {
        // Nothing ever answers here, so the client's receive fails and it closes the connection.
        String out = output(start("-t", "127.0.0.1", port));
        assertTrue(out.contains("Failed to receive from /127.0.0.1:" + port), out);
        assertTrue(out.contains("Quit playing, connection closed"), out);
    }
}
