/*
 * Keeps one TLS line-based JSON connection to the PW server and drives it through numbered states:
 * connect opens the socket on a worker thread and then blocks in listen, login sends an auth
 * command, and a successful auth triggers sendInit. Each line read is parsed once; chat actions
 * and events go to outgoingQueue and are drained by one single-thread task, while everything else
 * is routed at once. Routing first tries registered event classes and the MessageHandler, and
 * falls back to PwEventDispatcher listeners. Socket loss, auth errors and init errors reset the
 * state to 0 and, unless a manual disconnect was requested, schedule connect again after three
 * seconds.
 */
package com.zenvavan.glocomgo.pw;

import android.os.Handler;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage;
import com.zenvavan.glocomgo.pw.model.ChatFetchedMessageTypeModelDeserializer;
import com.zenvavan.glocomgo.pw.model.LoginResponse;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.keystore.CredentialStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.utils.PjSipException;

/**
 * PwConnection wrapper is a "factory"-like class for relaying requests and get responses
 * back in a convenient way. Every request can have own typed class for handling responses.
 * This class handles the socket connection, initialization and login.
 * <p>
 * Connection states: 0 disconnected, 1 connecting, 2 connected, 3 authenticating,
 * 4 authenticated, 5 initing, 6 inited.
 */
public class PwConnection {

    private static final String TAG = "u";
    private String host;
    private int port;
    /**
     * Replaced only when connectSocket finds it null, unconnected or closed; isSocketConnected
     * reads the same three conditions.
     */
    private SSLSocket socket;
    /**
     * Chat lines wait here between the reading thread and the drain task; cancelPending clears it
     * whenever the read loop ends.
     */
    private LinkedBlockingQueue<JsonObject> outgoingQueue;
    private Gson gson;
    /**
     * Runs the processQueue drain task, so queued chat messages are routed one at a time in
     * arrival order.
     */
    private ExecutorService singleExecutor;

    private MessageHandler messageHandler;
    /**
     * Holds the pending processQueue drain task, not the socket read loop; startListenTask submits
     * it and cancelPending cancels it.
     */
    private Future listenFuture;
    private PwConnectionListener connectionListener;
    private Executor executor;
    /**
     * Built from the current socket in connectSocket; every request made by createRequest or
     * createTypedRequest writes through the pipe current at that moment.
     */
    private RequestPipe requestPipe;
    /**
     * connect and disconnect post listener callbacks here, so listeners run on this handler's
     * thread rather than on the socket thread.
     */
    private Handler callbackHandler;
    /**
     * When set by pause, processQueue stops draining at its next check; resume and cancelPending
     * clear it.
     */
    private AtomicBoolean stopRequested;
    private PwEventDispatcher listenerDispatcher;
    /**
     * Compared numerically by isStateAtLeast, so the state numbers must keep their order; for
     * example, login refuses to run at 3 or above.
     */
    private int connectionState;
    /**
     * Checked before each readLine and in handleException; set by closeSocket or
     * setManualDisconnect and cleared only at the start of connect.
     */
    private boolean manualDisconnect;
    /**
     * Maps a PW event name to the Gson target class used by handlePwEvent; filled through
     * registerEventClass.
     */
    private HashMap<String, Class> eventClasses = new HashMap<>();

    public PwConnection(String host,
                        int port,
                        PwConnectionListener connectionListener,
                        MessageHandler messageHandler,
                        Handler callbackHandler) {

        // The field already starts at 0, so this call mainly runs the reset branch of
        // setConnectionState and clears the chat syncing flag.
        synchronized (this) {
            setConnectionState(0);
        }

        this.host = host;
        this.port = port;
        this.messageHandler = messageHandler;
        this.callbackHandler = callbackHandler;
        this.connectionListener = connectionListener;
        singleExecutor = Executors.newSingleThreadExecutor();
        this.stopRequested = new AtomicBoolean(false);
        this.outgoingQueue = new LinkedBlockingQueue<>();
        Logger.debug(TAG, "PwConnection: Creating new executor pool");

        // One of the two threads stays inside listen for the whole life of a connection; the other
        // stays free, so disconnect can still run while listen blocks.
        this.executor = Executors.newFixedThreadPool(2);
        this.listenerDispatcher = new PwEventDispatcher();
        // Replaces the app-wide Gson with one that knows how to deserialize
        // BaseFetchedChatMessage, and this connection parses with that same instance.
        App.getInstance().gson = App.GSON = new GsonBuilder().registerTypeAdapter(BaseFetchedChatMessage.class, new ChatFetchedMessageTypeModelDeserializer()).create();
        gson = App.getInstance().gson;
    }

    /**
     * The reset test looks at the state being left, not the new one, so the syncing flag is
     * cleared on every transition out of 0, including 0 to 1 in connect.
     */
    private void setConnectionState(int state) {
        Logger.warn(TAG, "SetCOnnectionState:" + state);
        if (this.connectionState == 0) {
            // Reset for init
            ChatSyncManager.getInstance().setSyncing(false);
        }

        this.connectionState = state;
    }

    /**
     * Listen for messages from PW, dispatch chat messages to event queue.
     * Only returns by throwing once the socket has disconnected or a manual disconnect was requested.
     */
    private void listen() throws Exception {

        String line = null;

        // Each server message is expected to arrive as one newline-terminated JSON line, matching
        // the newline RequestPipe appends on send.
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        // Keep reading the InputStream till a manual disconnect, end of stream or an IO error
        try {
            // manualDisconnect is checked only between lines, so a blocked readLine ends only when
            // a line arrives, the stream ends, or closeSocket closes the socket and readLine
            // throws.
            while (!manualDisconnect && (line = reader.readLine()) != null) {

                try {
                    // A line that is not a JSON object throws here; the inner catch logs it and
                    // the loop moves on to the next line.
                    JsonObject jsonObject = gson.fromJson(line, JsonElement.class).getAsJsonObject();

                    String action = jsonObject.has("action") ? jsonObject.get("action").getAsString() : null;
                    String event = jsonObject.has("event") ? jsonObject.get("event").getAsString() : null;

                    // An action such as "chat_message" is queued, while "chat_action_sync" and
                    // "chat_action_sessions" are routed directly; a message whose event starts
                    // with "chat_" is queued whatever its action; a null action short-circuits
                    // before any equals call.
                    boolean hasChat = (
                            (
                                    action != null
                                            && action.startsWith("chat_")
                                            && !action.equals("chat_action_sync"))
                            // Session must be fetched by service
                            && !action.equals("chat_action_sessions")
                    ) || (
                            event != null && event.startsWith("chat_"));

                    // Send chat action/events to background thread
                    if (hasChat) {
                        // Moving chat traffic to the drain thread keeps the read loop free to read
                        // the next line while handlers run.
                        enqueue(jsonObject);
                    } else {
                        // Route message to listeners
                        routeMessage(jsonObject);
                    }

                } catch (Exception e) {
                    Logger.warn(TAG, "Error processing response:\n" + line);
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            Logger.warn(TAG, "Socket IO exception while reding");
            e.printStackTrace();
        } finally {
            // Drop queued messages and pending timeouts when socket disconnects
            cancelPending();
            // Pending request timeouts are dropped as well, so callers waiting on this socket get
            // no timeout callback after it dies.
            if (listenerDispatcher != null) {
                listenerDispatcher.cancelAllTimeouts();
            }

        }

        Logger.debug(TAG, "startListening: while exited; manualDisconnect " + manualDisconnect + " line:" + line);
        // listen has no normal return, so connect's catch handles a clean end of stream, a manual
        // disconnect and an IO error through one path.
        throw new DisconnectedException("Socket disconnected or is null");
    }

    /**
     * The lock, together with clearing a finished or cancelled future, keeps at most one drain
     * task pending at a time and lets a new one start after the last has ended.
     */
    private void startListenTask() {
        synchronized (this) {
            if (listenFuture != null &&
                    (listenFuture.isCancelled() || listenFuture.isDone())) {
                // Executor service thread expired
                listenFuture = null;
            }
            if (listenFuture == null) {
                listenFuture = singleExecutor.submit(() -> {
                    processQueue();
                });
            }
        }
    }


    /**
     * Reuses an open socket, so calling this again while connected keeps the same socket and
     * RequestPipe.
     */
    private void connectSocket() throws Exception {
        Logger.debug(TAG, "connectSocket");

        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new PwTrustManager[]{new PwTrustManager()}, null);
        SSLSocketFactory factory = ctx.getSocketFactory();

        SSLParameters sslParameters = ctx.getDefaultSSLParameters();

        // Protocols
        ArrayList<String> protocols = new ArrayList<String>(Arrays.asList(sslParameters.getProtocols()));
        Logger.debug(TAG, "protocols: " + protocols);
        protocols.remove("SSLv3");

        // Ciphers
        ArrayList<String> ciphers = new ArrayList<String>(Arrays.asList(sslParameters.getCipherSuites()));
        // retainAll keeps only the suites that appear both in the context defaults and in the
        // three names below; that intersection is written back to the parameters.
        Logger.debug(TAG, "ciphers: " + ciphers);
        // Allow only the specified ciphers
        ciphers.retainAll(Arrays.asList(
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                "TLS_RSA_WITH_AES_256_CBC_SHA"
        ));
        // Set back ciphers
        sslParameters.setCipherSuites((String[]) ciphers.toArray(new String[ciphers.size()]));

        // Create SSL socket
        // Connect to PW only if socket is not connected or has been closed
        if (socket == null || !socket.isConnected() || socket.isClosed()) {
            // A new socket gets a new RequestPipe, so requests created afterwards write to this
            // socket instead of a closed one.
            socket = (SSLSocket) factory.createSocket(host, port);
            socket.setSSLParameters(sslParameters);
            requestPipe = new RequestPipe(socket);
        }

        Logger.debug(TAG, "connectSocket for: " + this + " requestPipe is:" + requestPipe);
    }

    /**
     * manualDisconnect is set before closing, so the read loop's resulting exception does not
     * schedule a reconnect through handleException.
     */
    private void closeSocket() {
        manualDisconnect = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialization after socket has been connected
     */
    private void sendInit() {
        // Sends the whole startup batch as a single "init" command whose actions array lists each
        // sub-request; the reply moves the state to 6.
        setConnectionState(5);
        PwCommandBody initBody = new PwCommandBody("init");
        JsonArray actions = new JsonArray();

        // Command meetme list
        JsonObject jMeetMe = new JsonObject();
        jMeetMe.addProperty("action", "cmd_meetme_list");
        actions.add(jMeetMe);


        // Extensions
        JsonObject jExtensions = new JsonObject();

        // The checksum stays the empty string unless a profile exists and at least one extension
        // is already cached.
        String extHash = "";
        if (App.getInstance().profile != null
                && App.getInstance().extensions != null
                && App.getInstance().extensions.size() > 0) {
            extHash = App.getInstance().profile.getExtensionsPwChecksum();
        }
        jExtensions.addProperty("action", "extensions");
        jExtensions.addProperty("checksum", extHash);
        actions.add(jExtensions);


        // Voicemail
        JsonObject jVoiceMail = new JsonObject();
        jVoiceMail.addProperty("action", "cmd_vm_list");
        actions.add(jVoiceMail);


        // System info
        JsonObject jSysInfo = new JsonObject();
        jSysInfo.addProperty("action", "sys_info");
        actions.add(jSysInfo);


        // Sys features
        JsonObject jSysFeatures = new JsonObject();
        jSysFeatures.addProperty("action", "cmd_sys_features");
        actions.add(jSysFeatures);


        // PBX config
        JsonObject jPbxware = new JsonObject();
        jPbxware.addProperty("action", "cmd_pbxware_config");
        actions.add(jPbxware);


        // Dashboard data
        JsonObject jDashboard = new JsonObject();
        jDashboard.addProperty("action", "cmd_get_dashboard_data");
        actions.add(jDashboard);


        // Enhanced services
        JsonObject jEnhanced = new JsonObject();
        jEnhanced.addProperty("action", "cmd_get_enhanced_services");
        actions.add(jEnhanced);

        // Active calls
        JsonObject jCalls = new JsonObject();
        jCalls.addProperty("action", "cmd_calls");
        actions.add(jCalls);


        // Get sms permissions
        JsonObject jSMS = new JsonObject();
        jSMS.addProperty("action", "cmd_get_sms_permissions");
        actions.add(jSMS);

        // Get mobile phones
        JsonObject jPhones = new JsonObject();
        jPhones.addProperty("action", "cmd_get_mobile_phones");
        actions.add(jPhones);


        // Get call history
        JsonObject jHistory = new JsonObject();
        jHistory.addProperty("action", "cmd_get_call_history");
        // Requests only call history newer than the stored recents sync timestamp, at most 200
        // entries.
        jHistory.addProperty("last_fetch", App.getInstance().profile.getRecentsSyncTimestamp());
        jHistory.addProperty("limit", 200);
        actions.add(jHistory);

        // end list

        initBody.getAction().add("actions", actions);

        Logger.debug(TAG, "body: " + initBody);
        createRequest(initBody).send(new PwCommand.PwCommandCallback<PwInitResponse>() {
            @Override
            public void onCompleted(PwInitResponse response) {
                Logger.info(TAG, "handleInit:ACTION_INIT onCompleted: " + response);
                /*
                first response after auth is init
                */
                setConnectionState(6);
                // Passes the per-action responses of the init batch to the listener in a single
                // call.
                connectionListener.onInitResponse(response.getInitResponses());
            }

            @Override
            public void onError(Throwable t) {
                Logger.warn(TAG, "handleInit: ACTION_INIT call.enqueue onError " + t);
                // Still not inited
                setConnectionState(0);
                // Dropping to 0 lets the reconnect scheduled by handleException pass connect's
                // state guard.
                handleException(new Exception(t.getMessage()));
            }
        });
    }

    /**
     * Deserializes a PW event with its registered class and passes it to the message handler.
     * Returns false if the message is not an event or no class is registered for it.
     */
    private boolean handlePwEvent(JsonObject json) {
        // Messages with type "event" whose event name has no registered class fall through and
        // return false, so routeMessage hands them to the dispatcher listeners.
        Logger.debug(TAG, "handlePwEvent " + json);
        if (json.has("type") && json.get("type").getAsString().equals("event")) {
            String event = json.get("event").getAsString();
            if (eventClasses.containsKey(event)) {
                // Gson maps the whole JSON object onto the registered class, and the handler
                // receives that typed object.
                messageHandler.onMessage(gson.fromJson(json, eventClasses.get(event)));
                return true;
            }
            Logger.debug(TAG, "no eventListener registered for " + event);
        }
        return false;
    }

    /**
     * Each message goes to exactly one side: the typed MessageHandler when handlePwEvent accepts
     * it, otherwise every PwEventDispatcher listener.
     */
    private void routeMessage(JsonObject json) {
        if (!handlePwEvent(json)) {
            listenerDispatcher.notifyListeners(json);
        }
    }

    /**
     * Routes queued chat messages until the queue is empty or a stop is requested
     */
    private void processQueue() {
        // The empty check comes before take, so the task ends instead of blocking once the queue
        // is drained; the next enqueue starts a new task.
        while (true) {
            LinkedBlockingQueue<JsonObject> queue = outgoingQueue;
            if (queue == null || queue.isEmpty() || isStopRequested()) {
                return;
            }
            try {
                // Interruption from cancelPending's cancel(true) lands in the catch and ends the
                // task.
                JsonObject message = outgoingQueue.take();
                if (message != null) {
                    routeMessage(message);
                    continue;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
    }

    /**
     * PW login after socket connection is established
     */
    public void login() {
        Logger.debug(TAG, "login");

        // The check and the move to 3 share one lock, so two concurrent login calls cannot both
        // send an auth command.
        synchronized (this) {
            // Can not login if authenticated or waiting for auth response
            if (isStateAtLeast(3)) {
                Logger.warn(TAG, "login: authenticated or waiting for auth response. State: " + connectionState);
                return;
            }
            setConnectionState(3);
        }


        PwCommandBody authRequest = new PwCommandBody("auth");
        CredentialStore creds = CredentialStore.INSTANCE;
        // Credentials are read at send time, so a login after a credential change uses the new
        // values.
        String email = creds.getEmail();
        String pwd = creds.getPassword();
        authRequest.getAction().addProperty("email", email);
        authRequest.getAction().addProperty("password", pwd);
        authRequest.getAction().addProperty("client_type", "glocom_android");
        authRequest.getAction().addProperty("client_name", AppUtils.getAppVersionLabel());
        authRequest.getAction().addProperty("client_build_number", 240);
        authRequest.getAction().addProperty("internal_version", "7");
        authRequest.getAction().addProperty("chat_protocol_version", 1);
        authRequest.getAction().addProperty("edition", 8);

        // Sent as part of the auth action under "events": a two-name list together with an allow
        // value of 0.
        JsonObject events = new JsonObject();
        JsonArray list = new JsonArray();
        list.add("event_conf_talking");
        list.add("extension_hint");
        events.add("list", list);
        events.addProperty("allow", 0);

        authRequest.getAction().add("events", events);

        // The typed request deserializes the reply into LoginResponse before onCompleted runs;
        // requestPipe must already exist, so a connect must have finished first.
        createTypedRequest(authRequest, LoginResponse.class).send(new PwCommand.PwCommandCallback<LoginResponse>() {
            @Override
            public void onCompleted(LoginResponse response) {
                Logger.debug(TAG, "ACTION_AUTH call.enqueue onCompleted: " + response);
                // Auth command completed - invoke onLoginResponse on service
                if (response.isSuccessful()) {
                    // On success, the profile is filled from the reply and saved, SIP registration
                    // may be retried, and only then does sendInit start the init step.
                    App.getInstance().serviceOne.setPwConnected();
                    setConnectionState(4);
                    Profile profile = App.getInstance().profile;
                    profile.setUserId(response.getChatUserId());
                    profile.setExtension(response.getExtension());
                    profile.setSecret(response.getSecret());
                    profile.setPbxVersion(response.getPbxwareVersion());
                    profile.setProtocolVersion(String.valueOf(response.getProtocolVersion()));
                    profile.setTenantCode(response.getTenantCode());
                    profile.saveToPreferences();
                    if (App.getInstance().pwService != null) {
                        try {
                            App.getInstance().pwService.retryRegisterIfNeeded("onLoginResponse");
                        } catch (PjSipException e) {
                            Logger.warn(TAG, "retryRegisterIfNeeded error: " + e);
                            e.printStackTrace();
                        }
                    }
                    EventBus.getDefault().post(new PwEvents.LoginSuccessful());
                    sendInit();
                } else {
                    // Unsuccessful auth
                    setConnectionState(0);
                    // Every failed auth first reports status code 0; code 110 then reports a
                    // second time with its own code, 102 passes the rejection to the PW service,
                    // and 103 resets serviceOne.
                    App.getInstance().serviceOne.setPwStatus(false,  0, response.getErrorMessage());
                    if (response.getErrorCode() == 102 && App.getInstance().pwService != null) {
                        App.getInstance().pwService.handleLoginRejected();
                    }
                    if (response.getErrorCode() == 110) {
                        App.getInstance().serviceOne.setPwStatus(false, response.getErrorCode(), response.getErrorMessage());
                    }
                    if (response.getErrorCode() == 103) {
                        App.getInstance().serviceOne.reset();
                    }
                }
                // Posted on both success and failure, after the state and profile updates above.
                EventBus.getDefault().post(response);
            }

            @Override
            public void onError(Throwable t) {
                Logger.warn(TAG, "login: ACTION_AUTH call.enqueue onError " + t);
                // Still not authenticated
                setConnectionState(0);
                // A transport or timeout error, unlike a rejected auth, goes through
                // handleException and can schedule a reconnect.
                handleException(new Exception(t.getMessage()));
            }
        });
    }

    /**
     * Pipe for every individual request
     *
     * @param request
     * @return
     */
    public PwInitPipe createRequest(PwCommandBody request) {
        // Untyped variant used for init; each call builds a new pipe around the shared
        // requestPipe, dispatcher and callback handler.
        return new PwInitPipe(requestPipe, listenerDispatcher, request, this.callbackHandler);
    }

    /**
     * Pipe for every individual request of typed request
     *
     * @param request
     * @return
     */
    public <T> PwCommand<T> createTypedRequest(PwCommandBody request, Class<T> cls) {
        return new PwCommand<>(requestPipe, listenerDispatcher, request, cls, this.callbackHandler);
    }

    /**
     * Register events specified by pw chat protocol with respective gson handlers
     * @param event
     * @param customObject
     */
    public void registerEventClass(String event, Class customObject) {
        // A later call with the same event name replaces the earlier class.
        eventClasses.put(event, customObject);
    }

    /**
     * Clears queued chat messages and clears the stop flag; cancel(true) interrupts a drain task
     * that is running.
     */
    public synchronized void cancelPending() {
        outgoingQueue.clear();
        stopRequested.set(false);
        if (listenFuture != null) {
            listenFuture.cancel(true);
        }
    }

    /**
     * Only sets the stop flag; messages keep queuing while paused and are drained after resume.
     */
    public void pause() {
        ChatSyncManager.getInstance().setSyncing(false);
        stopRequested.set(true);

    }

    /**
     * Clears the stop flag and starts a drain task for whatever was queued during the pause.
     */
    public void resume() {
        // Allow running the singleThreadedExecutor::listenFuture/processQueue again on local ExecutorService
        stopRequested.set(false);
        startListenTask();
    }

    /**
     * Add a received chat message to the queue processed on a background thread
     *
     * @param message
     */
    public boolean enqueue(JsonObject message) throws IllegalStateException {
        // Starting the drain task after each insert ensures a message added after the previous
        // task found the queue empty still gets routed.
        boolean inserted = outgoingQueue.add(message);
        startListenTask();
        return inserted;
    }

    public void setManualDisconnect(){
        manualDisconnect = true;
    }

    public synchronized boolean isStopRequested() {
        return stopRequested.get();
    }

    /**
     * Connect to the listed server and port
     * and start listen loop
     */
    public void connect() {
        // Only state 0 may start a connect; this is what keeps a delayed ReconnectRunnable from
        // opening a second socket while another is open.
        synchronized (this) {
            if (
                    // Not disconnected
                    connectionState != 0
                            // Or already connecting and waiting response
                            || connectionState == 1) {
                Logger.debug(TAG, "connect: connecting or is connected.  State: " + connectionState);
                return;
            }
            setConnectionState(1);
            // Cleared here so the new read loop runs and later failures schedule reconnects again.
            manualDisconnect = false;
        }


        Logger.debug(TAG, "CALLING CONNECT " + this);
        App.getInstance().serviceOne.reset();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the caller's thread because opening the socket and the TLS setup
                    // are blocking network work.
                    connectSocket();
                    setConnectionState(2);
                    // At state 2 the socket and RequestPipe exist, so requests such as login can
                    // be sent from this callback.
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.onConnected();
                        }
                    });
                } catch (Exception e) {
                    // The state is set before posting, so the handleException reconnect scheduled
                    // below finds state 0 and can proceed.
                    setConnectionState(0);
                    Logger.debug(TAG, "connectAndInit: Could not connect");
                    e.printStackTrace();
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.onError(e);
                            handleException(e);
                        }
                    });
                    return;
                }

                try {
                    // listen will occupy this thread
                    listen();
                } catch (final Exception e) {
                    // Possible classes: DisconnectedException, IOException
                    Logger.debug(TAG, "Socket disconnected");
                    // Closes a socket left open after a read error or a manual-disconnect exit so
                    // it does not linger.
                    if (socket != null && !socket.isClosed()) {
                        try {
                            socket.close();
                        } catch (IOException e1) {
                            // IGNORE
                        }
                    }

                    e.printStackTrace();
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The reset runs on the callback thread right before the listener is
                            // told, together with manualDisconnect so it can tell a requested
                            // close from a lost one.
                            setConnectionState(0);
                            connectionListener.onConnectFailed(manualDisconnect, e);
                            handleException(e);
                        }
                    });

                    return;
                }


            }
        });

    }

    /**
     * Does nothing after a manual disconnect; otherwise it reports the error status and, when the
     * network is up, schedules connect three seconds later.
     */
    public void handleException(Exception e) {
        // Error will be handled by reconnectRunnable
        if (!manualDisconnect) {
            Logger.debug(TAG, "reconnectOnException: " + e.getMessage());
            e.printStackTrace();

            App.getInstance().serviceOne.setPwStatus(false,  0, e.getMessage());

            // Reconnect when network is available
            if (App.getInstance().isNetworkAvailable()) {
                // The delay is 3000 ms; the runnable calls connect, which returns at once unless
                // the state is 0 by then.
                reconnectHandler.postDelayed(reconnectRunnable, 3000L);
            }
        }
    }

    /**
     * Runs on the worker executor so the caller never blocks on socket close, and calls back on
     * the callback handler when done.
     */
    public void disconnect(final DisconnectCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Closing the socket makes the blocked readLine in listen throw, which ends the
                // read loop on the other thread.
                closeSocket();
                if (reconnectHandler != null) {
                    // Removes a reconnect already scheduled, so it cannot reopen the connection
                    // after this disconnect.
                    reconnectHandler.removeCallbacks(reconnectRunnable);
                }
                setConnectionState(0);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDisconnected();
                    }
                });
            }
        });
    }

    /**
     * Created with the looper of the thread that constructs this object, so reconnects run on that
     * thread.
     */
    private Handler reconnectHandler = new Handler();

    private Runnable reconnectRunnable = new ReconnectRunnable();

    /**
     * True only when a socket exists, has connected, and has not been closed since.
     */
    public boolean isSocketConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public boolean isStateAtLeast(int state) {
        return this.connectionState >= state;
    }


    /**
     * Executes reconnect cycle with a delay on a main thread
     */
    private class ReconnectRunnable implements Runnable {

        @Override
        public void run() {
            Logger.debug(TAG, "ReconnectRunnable running...");
            // Goes through connect's state guard, so a reconnect while not in state 0 is a no-op.
            connect();
        }
    }

    public interface DisconnectCallback {
        void onDisconnected();
    }


    /**
     * Thrown only by listen when its read loop ends.
     */
    public class DisconnectedException extends Exception {

        public DisconnectedException(String message) {
            super(message);
        }
    }


    /**
     * connect and sendInit invoke these callbacks on callbackHandler, and handleException may
     * follow in the same posted task.
     */
    public interface PwConnectionListener {
        void onConnected();

        void onInitResponse(List<JsonObject> initResponses);

        void onError(Throwable t);

        void onConnectFailed(boolean isManualDisconnect, Throwable t);
    }

    /**
     * Receives the typed objects built by handlePwEvent from registered event classes.
     */
    public interface MessageHandler {
        void onMessage(Object event);
    }
}
