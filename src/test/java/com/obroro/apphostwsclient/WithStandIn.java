/*
 * Base of the client tests: starts AppHostStandIn once per test class, copies everything printed
 * to System.out into a buffer, and offers waits that poll the frames the host saw or the printed
 * text until a 10-second deadline. send publishes a frame and waits for the client's ACK of it, so
 * test steps happen in order.
 */
package com.obroro.apphostwsclient;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obroro.apphostwsclient.stub.AppHostStandIn;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runs the stand-in app host on a free port for a test class, and keeps what this JVM printed.
 */
abstract class WithStandIn {

    /**
     * Shared by every test of a class, and a subclass's own static startHost hides the one below
     * to choose the port.
     */
    static ConfigurableApplicationContext host;
    /**
     * Built from the port actually bound, since port 0 lets the server pick any free one.
     */
    static String url;
    /**
     * Static and never cleared, so it holds output from every test class run in this JVM, and
     * awaitPrinted can match earlier text.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** What the listeners of a test got, in order. */
    final List<String> got = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startHost() {
        // Port 0 lets the server bind any free port.
        startHost(0);
    }

    static void startHost(int port) {
        // The stream in place now is kept, so each byte reaches it as well as printed.
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                printed.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                printed.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8));
        // The --server.port argument overrides the port 80 that start sets as a default property.
        host = AppHostStandIn.start("--server.port=" + port);
        url = "http://localhost:" + ((WebServerApplicationContext) host).getWebServer().getPort();
    }

    @BeforeEach
    void forgetEarlierFrames() {
        // SEEN is static, so clearing it before each test limits counts like awaitSeen(line, 3) to
        // this test's frames.
        AppHostStandIn.SEEN.clear();
    }

    /** Sends "DESTINATION NAME PAYLOAD_JSON" and waits for the client's ACK of that frame. */
    static void send(String line) {
        long timestamp = AppHostStandIn.publish(host, line);
        // The ACK repeats the frame's timestamp, so the expected SEND line is built from what
        // publish returned.
        awaitSeen("SEND /events/response {\"timestamp\":" + timestamp + ",\"response\":\"ACK\"}");
    }

    static void awaitSeen(String line) {
        // Any one occurrence is enough, even if the line was seen more often.
        await(() -> AppHostStandIn.SEEN.contains(line), line);
    }

    /** Waits until the stand-in has printed the line exactly that many times in this test. */
    static void awaitSeen(String line, long times) {
        // Equality, not a minimum: if more matching lines arrive before a check, the count
        // overshoots and the wait runs out.
        await(() -> AppHostStandIn.SEEN.stream().filter(line::equals).count() == times, times + " x " + line);
    }

    static void awaitPrinted(String text) {
        // Decodes the whole buffer on every poll, and because it is never cleared, text printed
        // earlier also matches.
        await(() -> printed.toString(StandardCharsets.UTF_8).contains(text), text);
    }

    /** The heartbeat threads alive in this JVM, those of every client built so far. */
    static long heartbeatThreads() {
        // Counted by thread-name prefix across the JVM, so tests compare counts before and after
        // to see what one client added.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("wss-heartbeat-thread-")).count();
    }

    /**
     * Runs a program's main in a JVM of its own with the stand-in's url, waits for the CONNECT line
     * it makes, then for that JVM to end by itself.
     */
    static void assertMainEnds(Class<?> program, String connect) throws Exception {
        // The same java binary and classpath as this JVM let the child find the program and the
        // client, and its output is thrown away.
        Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), program.getName(), url)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // Waiting for the CONNECT first makes sure main ran and connected before the exit is
            // timed.
            awaitSeen(connect);
            assertTrue(java.waitFor(20, TimeUnit.SECONDS), program.getSimpleName() + " não terminou");
        } finally {
            // Kills the child in any case, so a failed check leaves no process behind.
            java.destroyForcibly();
        }
    }

    static void await(BooleanSupplier condition, String what) {
        // The deadline is 10 seconds from the first call, and a condition still false then fails
        // with "Esperou em vão: " followed by what.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "Esperou em vão: " + what);
            try {
                // Polls every 20 ms.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
    }
}
