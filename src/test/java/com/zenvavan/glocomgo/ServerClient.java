package com.zenvavan.glocomgo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Another user's client, played by the test: a second connection to the stand-in server that logs
 * in, finishes init and then speaks the server's JSON lines, keeping every line it receives.
 */
public final class ServerClient implements AutoCloseable {

    public final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private final SSLSocket socket;

    public ServerClient(String email, String password) throws Exception {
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
        socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", 10009);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    received.add(JsonParser.parseString(line).getAsJsonObject());
                }
            } catch (IOException closed) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        send("{\"action\":\"auth\",\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"internal_version\":\"7\",\"edition\":8}");
        send("{\"action\":\"init\",\"actions\":[]}");
        await("init");
    }

    public void send(String json) throws IOException {
        socket.getOutputStream().write((json + "\n").getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
    }

    /** The first line received with this action or event (init's closing line for init), or null. */
    public JsonObject find(String actionOrEvent) {
        for (JsonObject line : received) {
            String name = line.has("event") ? line.get("event").getAsString() : line.get("action").getAsString();
            if (name.equals(actionOrEvent) && !(line.has("state") && line.get("state").getAsString().equals("begin"))) {
                return line;
            }
        }
        return null;
    }

    /** find, waiting up to ten seconds for the line, for answers that need no step of the app. */
    public JsonObject await(String actionOrEvent) throws InterruptedException {
        for (int i = 0; i < 200 && find(actionOrEvent) == null; i++) {
            Thread.sleep(50);
        }
        return find(actionOrEvent);
    }

    /** Opens a chat with the user and sends the messages in it, in order, until the server has taken them all. */
    public void chat(String userId, String... messages) throws Exception {
        send("{\"action\":\"chat_action_create_session\",\"remote\":\"" + userId + "\"}");
        String session = await("chat_action_create_session").get("session_id").getAsString();
        for (int i = 0; i < messages.length; i++) {
            send("{\"action\":\"chat_action_send_msg\",\"session_id\":\"" + session + "\",\"msg_id\":\"" + UUID.randomUUID()
                    + "\",\"msg_type\":\"text\",\"body\":\"" + messages[i] + "\"}");
        }
        send("{\"action\":\"chat_action_get_session\",\"session_id\":\"" + session + "\"}");
        await("chat_action_get_session");
    }

    /** Fetches the account's queued SMS events and acknowledges them all, as a client that has handled them. */
    public void acknowledgeSms() throws Exception {
        send("{\"action\":\"cmd_get_sms\"}");
        JsonArray ids = new JsonArray();
        for (JsonElement event : await("cmd_get_sms").getAsJsonArray("events")) {
            ids.add(event.getAsJsonObject().get("id"));
        }
        send("{\"action\":\"cmd_sms_ack\",\"event_ids\":" + ids + "}");
        await("cmd_sms_ack");
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
