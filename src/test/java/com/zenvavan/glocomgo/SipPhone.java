package com.zenvavan.glocomgo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * A phone of another user (or another phone of the app's user), played by the test: a line to the
 * stand-in server's SIP port in the org.pjsip stand-in's line protocol (tab-separated fields, one
 * message a line), registered as the extension.
 */
public final class SipPhone implements AutoCloseable {

    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final Socket line;

    public SipPhone(String extension, String secret) throws Exception {
        line = new Socket("127.0.0.1", 5060);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(line.getInputStream(), StandardCharsets.UTF_8))) {
                for (String message; (message = in.readLine()) != null; ) {
                    received.add(message);
                }
            } catch (IOException closed) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        send("REGISTER", extension, secret, "test phone");
        await(m -> m.startsWith("REGISTER\t200"));
    }

    public void send(String... fields) throws IOException {
        line.getOutputStream().write((String.join("\t", fields) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The next message received that matches (earlier ones are dropped); fails after ten seconds. */
    public String await(Predicate<String> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (String m = null; System.currentTimeMillis() < end; m = received.poll(100, TimeUnit.MILLISECONDS)) {
            if (m != null && wanted.test(m)) {
                return m;
            }
        }
        throw new AssertionError("nothing wanted came");
    }

    @Override
    public void close() throws IOException {
        line.close();
    }
}
