package com.zenvavan.glocomgo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Another user's client against the stand-in server of stubs/pwserver, for the tests: its JSON
 * connection (log in, send an action, wait for a reply or an event) and its phone, a line to the
 * server's SIP port in the org.pjsip stand-in's line protocol (register, call, answer, hang up).
 */
public final class OtherClient implements Closeable {

    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private Socket json;
    private Socket phone;

    /** Logs in over the JSON connection and finishes init, so that events reach it. */
    public static OtherClient logIn(String email, String password) throws Exception {
        OtherClient client = new OtherClient();
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        client.json = client.listen(tls.getSocketFactory().createSocket("127.0.0.1", 10009));
        client.send("{\"action\":\"auth\",\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"internal_version\":\"9\"}");
        client.reply("auth");
        client.send("{\"action\":\"init\",\"actions\":[]}");
        client.await(m -> m.contains("\"state\": \"end\""));
        return client;
    }

    /** Opens a chat with the user and sends the messages in it, each one once the server took the last. */
    public void chat(String userId, String... messages) throws Exception {
        send("{\"action\":\"chat_action_create_session\",\"remote\":\"" + userId + "\"}");
        String session = reply("chat_action_create_session").get("session_id").getAsString();
        for (int i = 0; i < messages.length; i++) {
            send("{\"action\":\"chat_action_send_msg\",\"session_id\":\"" + session + "\",\"msg_id\":\"" + session + "-" + i
                    + "\",\"msg_type\":\"text\",\"body\":\"" + messages[i] + "\"}");
            reply("chat_action_send_msg");
        }
    }

    /** A phone of the extension, registered on the server's SIP port. */
    public static OtherClient phone(String extension, String secret) throws Exception {
        OtherClient client = new OtherClient();
        client.phone = client.listen(new Socket("127.0.0.1", 5060));
        client.sip("REGISTER", extension, secret, "test phone");
        client.await(m -> m.startsWith("REGISTER\t200"));
        return client;
    }

    private Socket listen(Socket socket) {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    received.add(line);
                }
            } catch (IOException e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        return socket;
    }

    public void send(String jsonLine) throws IOException {
        json.getOutputStream().write((jsonLine + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The reply to the action, as the server sent it. */
    public JsonObject reply(String action) throws InterruptedException {
        return JsonParser.parseString(await(m -> m.contains("\"type\": \"response\"") && m.contains("\"action\": \"" + action + "\""))).getAsJsonObject();
    }

    /** Sends one message of the line protocol on the phone's line. */
    public void sip(String... fields) throws IOException {
        phone.getOutputStream().write((String.join("\t", fields) + "\n").getBytes(StandardCharsets.UTF_8));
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
        for (Socket socket : new Socket[]{json, phone}) {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
