/*
 * Runs the PwConnection and PwService code over real sockets inside Robolectric. A Peer thread
 * plays the TLS side, which speaks JSON lines and answers each request with the lines that a
 * per-test function returns. The registrar thread plays the tab-separated SIP side on port 5060.
 * setUp fills the profile and CredentialStore that the client reads, and tearDown closes whatever
 * sockets the test opened. PwConnection is handed a main-looper Handler, so every wait goes
 * through waitFor, which advances that looper while the socket threads run in real time.
 */
package com.zenvavan.glocomgo.pw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.keystore.AndroidKeyStoreStandIn;
import com.zenvavan.glocomgo.utils.keystore.CredentialStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.call.CallInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * The service layer against a phone-system peer on loopback TLS run by the test: PwConnection's
 * login and init exchange, PwService started as the app starts it (connect, auth, init, SIP
 * registration through the org.pjsip stand-in), an outgoing call, and a chat event stored.
 */
@RunWith(RobolectricTestRunner.class)
public class PwServiceTest {

    /**
     * Each test that needs a peer sets this field, and tearDown closes it; the refused-login test
     * also closes each peer it replaces.
     */
    private Peer peer;
    private ServerSocket registrar;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        // A signed-in account, as the login screen leaves it (logged in, password proxy 7).
        App.getInstance().profile.setServerAddress("127.0.0.1").setLoggedOut(false).setPasswordProxyAuthVersion("7");
        // These credentials come back as the email and password fields of the first request the
        // peer records.
        CredentialStore.INSTANCE.setEmail("user@example.test");
        CredentialStore.INSTANCE.setPassword("secret");
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.close();
        }
        if (registrar != null) {
            registrar.close();
        }
    }

    @Test
    public void connectionLogsInThenRunsInit() throws Exception {
        // Port 0 lets the system pick a free port, which peer.port() reads back. Only auth and
        // init are scripted; any other action gets no reply at all.
        peer = new Peer(0, request -> {
            switch (request.get("action").getAsString()) {
                case "auth":
                    return Collections.singletonList("{\"type\":\"response\",\"action\":\"auth\",\"success\":1,"
                            + "\"chat_user_id\":\"u100\",\"extension\":\"100\",\"secret\":\"sip-secret\","
                            + "\"pbxware_version\":\"7.1\",\"protocol_version\":1.0,\"tenant_code\":\"\"}");
                case "init":
                    return Arrays.asList("{\"type\":\"response\",\"action\":\"init\",\"state\":\"begin\"}",
                            "{\"type\":\"response\",\"action\":\"cmd_vm_list\",\"success\":1,\"new\":[],\"old\":[]}",
                            "{\"type\":\"response\",\"action\":\"cmd_sys_features\",\"success\":1,\"features\":[]}",
                            "{\"type\":\"response\",\"action\":\"init\",\"state\":\"end\"}");
                default:
                    return Collections.emptyList();
            }
        });
        Listener listener = new Listener();
        // The event consumer does nothing, and callbacks the connection posts to this Handler only
        // run while waitFor idles the main looper.
        PwConnection connection = new PwConnection("127.0.0.1", peer.port(), listener, event -> { }, new Handler(Looper.getMainLooper()));
        // This must be set before connect(), because onConnected calls login() through this field.
        listener.connection = connection;
        connection.connect();

        waitFor(() -> listener.initResponses != null);
        JsonObject auth = peer.requests.get(0);
        assertEquals("auth", auth.get("action").getAsString());
        assertEquals("user@example.test", auth.get("email").getAsString());
        assertEquals("secret", auth.get("password").getAsString());
        assertEquals("init", peer.requests.get(1).get("action").getAsString());
        // Four lines answer init, but the assertions expect only two responses, with
        // cmd_sys_features second.
        assertEquals(2, listener.initResponses.size());
        assertEquals("cmd_sys_features", listener.initResponses.get(1).get("action").getAsString());
        assertTrue(connection.isStateAtLeast(6));
        // A successful auth also copies the reply's extension and secret into the profile.
        assertEquals("100", App.getInstance().profile.getExtension());
        assertEquals("sip-secret", App.getInstance().profile.getSecret());
    }

    @Test
    public void refusedLoginsLeaveTheConnectionDown() throws Exception {
        // Each error code gets its own peer and connection. The peer is closed at the end of its
        // pass, and tearDown closes the last one again.
        for (int errorCode : new int[]{110, 103, 7}) {
            peer = new Peer(0, request -> Collections.singletonList("{\"type\":\"response\",\"action\":\"auth\",\"success\":0,"
                    + "\"error_code\":" + errorCode + ",\"message\":\"refused " + errorCode + "\"}"));
            Listener listener = new Listener();
            PwConnection connection = new PwConnection("127.0.0.1", peer.port(), listener, event -> { }, new Handler(Looper.getMainLooper()));
            listener.connection = connection;
            connection.setManualDisconnect();
            connection.connect();

            // Waits for the single auth request and for the state to drop below 1. The size check
            // afterwards shows that no second auth had arrived by then.
            waitFor(() -> peer.requests.size() == 1 && !connection.isStateAtLeast(1));
            // The three codes end differently: 110 is kept as the error code, 103 leaves the
            // status connecting, and 7 keeps the reply's message text. None of them reports
            // connected.
            if (errorCode == 110) {
                assertEquals(110, App.getInstance().connectionStatus.getPwErrorCode());
            } else if (errorCode == 103) {
                assertTrue(App.getInstance().connectionStatus.isPwConnecting());
            } else {
                assertEquals("refused 7", App.getInstance().connectionStatus.getPwErrorMessage());
            }
            assertFalse(App.getInstance().connectionStatus.isPwConnected());
            assertEquals(1, peer.requests.size());
            peer.close();
        }
    }

    @Test
    public void serviceConnectsRegistersSipCallsAndStoresChat() throws Exception {
        // The app's port with an own loopback address, beside the stand-in server of StartTest.
        App.getInstance().profile.setServerAddress("127.0.0.2");
        // The peer binds to the profile address set just above and a fixed port, because the
        // service is given no host or port directly.
        peer = new Peer("127.0.0.2", 10009, request -> {
            String action = request.get("action").getAsString();
            switch (action) {
                case "auth":
                    return Collections.singletonList("{\"type\":\"response\",\"action\":\"auth\",\"success\":1,"
                            + "\"chat_user_id\":\"u100\",\"extension\":\"100\",\"secret\":\"sip-secret\","
                            + "\"pbxware_version\":\"7.1\",\"protocol_version\":1.0,\"tenant_code\":\"\"}");
                case "init":
                    return Arrays.asList("{\"type\":\"response\",\"action\":\"init\",\"state\":\"begin\"}",
                            "{\"type\":\"response\",\"action\":\"extensions\",\"success\":1,\"checksum\":\"c1\",\"checksum_result\":0,"
                                    + "\"extensions\":[{\"user_id\":\"u100\",\"extension\":\"100\",\"name\":\"Me\",\"departments\":[]},"
                                    + "{\"user_id\":\"u101\",\"extension\":\"101\",\"name\":\"Peer\",\"departments\":[]}],\"archived\":[]}",
                            "{\"type\":\"response\",\"action\":\"init\",\"state\":\"end\"}");
                default:
                    // Every unscripted action is refused with error_code 1. The reply echoes the
                    // request's actionid, or an empty one when the request carried none, so no
                    // request goes unanswered.
                    return Collections.singletonList("{\"type\":\"response\",\"action\":\"" + action + "\",\"actionid\":\""
                            + (request.has("actionid") ? request.get("actionid").getAsString() : "")
                            + "\",\"success\":0,\"error_code\":1,\"message\":\"not here\"}");
            }
        });
        // The registrar binds to the same loopback address as the peer, on port 5060.
        registrar = registrar("127.0.0.2");
        ServiceController<PwService> controller = Robolectric.buildService(PwService.class).create().startCommand(0, 1);
        PwService service = controller.get();

        // Waits until the PW side is ready and SIP also reports connected; the registrar's
        // REGISTER reply of 200 OK supplies the latter.
        waitFor(() -> App.getInstance().connectionStatus.isPwReady() && App.getInstance().connectionStatus.isSipConnected());
        assertEquals("auth", peer.requests.get(0).get("action").getAsString());
        assertTrue(service.isClientReady());

        List<Integer> states = new CopyOnWriteArrayList<>();
        // Records each invite state. A CopyOnWriteArrayList is used because waitFor reads it while
        // callbacks append to it.
        PwService.CallStateListener listener = (CallInfo info) -> states.add(info.getInvState());
        service.registerCallStateListener(listener);
        int callId = service.makeCall("200");
        // The registrar answers the INVITE with a 180 line and then a 200 line. The test expects
        // states 1, 3 and 5 in that order, then 6 after hangupCall.
        waitFor(() -> states.contains(5));
        assertEquals(Arrays.asList(1, 3, 5), states);
        assertEquals(callId, service.getCallInfo(callId).getId());
        service.hangupCall(callId);
        waitFor(() -> states.contains(6));

        // Events reach a client that has finished its init.
        peer.push("{\"type\":\"event\",\"event\":\"chat_event_session_created\",\"session_id\":\"s1\",\"remote\":\"u101\"}");
        peer.push("{\"type\":\"event\",\"event\":\"chat_event_msg\",\"session_id\":\"s1\",\"msg_id\":\"m9\",\"msg_type\":\"text\","
                + "\"body\":\"hello\",\"from\":\"u101\",\"timestamp\":1700000000000}");
        // Peer.push writes both events on the one accepted socket. The msg_id m9 is the uid that
        // storedBody looks up in the message table.
        waitFor(() -> storedBody("m9") != null);
        assertEquals("hello", storedBody("m9"));
        controller.destroy();
    }

    /**
     * The phone system's SIP side at the app's SIP port, in the line protocol of the org.pjsip
     * stand-in: it registers the phone, and each call rings, then is answered.
     */
    private static ServerSocket registrar(String host) throws Exception {
        // With backlog 1 and a single accept, the registrar serves one phone connection, and its
        // thread then ends.
        ServerSocket server = new ServerSocket(5060, 1, InetAddress.getByName(host));
        Thread thread = new Thread(() -> {
            try (Socket phone = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    // Fields are tab-separated and f[0] is the verb. For INVITE with f[1] of c1,
                    // the reply is STATUS c1 180 Ringing and then STATUS c1 200 OK. REGISTER gets
                    // REGISTER 200 OK, and any other verb gets an empty write.
                    String[] f = line.split("\t");
                    String reply = f[0].equals("REGISTER") ? "REGISTER\t200\tOK\n"
                            : f[0].equals("INVITE") ? "STATUS\t" + f[1] + "\t180\tRinging\nSTATUS\t" + f[1] + "\t200\tOK\n" : "";
                    phone.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // the test closed the registrar
            }
        }, "sip-registrar");
        // A daemon thread still blocked in accept or readLine does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /**
     * Queries the Room database directly with raw SQL. It returns null while no message row has
     * that uid, and waitFor polls on that.
     */
    private static String storedBody(String uid) {
        try (Cursor cursor = App.getInstance().roomDb.getOpenHelper().getReadableDatabase()
                .query("SELECT body FROM message WHERE uid = ?", new Object[]{uid})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The ten-second deadline is wall-clock time, not the looper's virtual clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass advances the main looper's virtual clock by 50 ms to run posted callbacks.
            // It then sleeps 20 ms of real time so the socket threads can make progress.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * Logs in as soon as the connection is up and keeps the init responses. Errors and failed
     * connects are ignored, so a failure shows only as a waitFor timeout.
     */
    private static class Listener implements PwConnection.PwConnectionListener {
        PwConnection connection;
        /**
         * Volatile because the callback writes it while the test thread polls it through waitFor.
         */
        volatile List<JsonObject> initResponses;

        @Override
        public void onConnected() {
            connection.login();
        }

        @Override
        public void onInitResponse(List<JsonObject> responses) {
            initResponses = responses;
        }

        @Override
        public void onError(Throwable t) {
        }

        @Override
        public void onConnectFailed(boolean isManualDisconnect, Throwable t) {
        }
    }

    /**
     * The phone-system side: a TLS socket on loopback that answers each JSON line with the lines
     * the test gives for it.
     */
    private static class Peer {
        /**
         * Holds each parsed request in arrival order. The pw-peer thread appends to it and the
         * test thread reads it.
         */
        final List<JsonObject> requests = new CopyOnWriteArrayList<>();
        private final SSLServerSocket server;
        /**
         * Holds at most one socket, because serve calls accept only once.
         */
        private final List<SSLSocket> clients = new ArrayList<>();

        Peer(int port, Function<JsonObject, List<String>> answers) throws Exception {
            this("127.0.0.1", port, answers);
        }

        Peer(String host, int port, Function<JsonObject, List<String>> answers) throws Exception {
            // The key managers built from the PKCS12 resource /pw/peer.p12 supply the certificate
            // the peer presents.
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = PwServiceTest.class.getResourceAsStream("/pw/peer.p12")) {
                keys.load(in, "testpeer".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "testpeer".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            // Port 0 binds a free port, which port() reports.
            server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 1, InetAddress.getByName(host));
            // Only TLSv1.2 is enabled, with only those of the two listed suites that the JVM
            // supports. If it supports neither, no suite is enabled and no handshake can succeed.
            server.setEnabledProtocols(new String[]{"TLSv1.2"});
            List<String> suites = new ArrayList<>(Arrays.asList(server.getSupportedCipherSuites()));
            suites.retainAll(Arrays.asList("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA"));
            server.setEnabledCipherSuites(suites.toArray(new String[0]));
            // The socket was bound above, before this thread starts, so a client can connect as
            // soon as the constructor returns.
            Thread thread = new Thread(() -> serve(answers), "pw-peer");
            thread.setDaemon(true);
            thread.start();
        }

        int port() {
            return server.getLocalPort();
        }

        private void serve(Function<JsonObject, List<String>> answers) {
            try {
                // There is a single accept, so a second client would never be served.
                SSLSocket client = (SSLSocket) server.accept();
                clients.add(client);
                BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = client.getOutputStream();
                String line;
                while ((line = reader.readLine()) != null) {
                    JsonObject request = JsonParser.parseString(line).getAsJsonObject();
                    requests.add(request);
                    // push also holds the peer's monitor, so answer lines and pushed events
                    // written from different threads never interleave within one line.
                    synchronized (this) {
                        for (String answer : answers.apply(request)) {
                            out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                        }
                        out.flush();
                    }
                }
            } catch (Exception e) {
                // the test closed the peer
            }
        }

        /**
         * Writes to the first accepted client. If called before any client has connected,
         * clients.get(0) throws IndexOutOfBoundsException.
         */
        synchronized void push(String event) throws Exception {
            OutputStream out = clients.get(0).getOutputStream();
            out.write((event + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /**
         * Closing the client ends serve's readLine, and closing the server ends a pending accept;
         * either way serve leaves through its catch.
         */
        void close() throws Exception {
            for (SSLSocket client : clients) {
                client.close();
            }
            server.close();
        }
    }
}
