// Stand-in for the SIP stack org.pjsip (a native library that no registry serves). It opens no
// sockets and carries no audio, but keeps the stack's state: accounts register and report it
// through PjsuaListener.onRegState; makeCall creates a call that the far end, played by this
// stand-in, rings and answers; answer, hold, re-invite, transfer and hangup change the call's
// state, and every change is reported to the listener on the stack's own thread. Codec priorities
// and the Opus settings are kept until the stack is destroyed and reported by getCodecsInfo.
package org.pjsip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.pjsip.call.CallInfo;
import org.pjsip.call.CallStats;
import org.pjsip.media.MediaConfig;
import org.pjsip.media.OpusCodecConfig;
import org.pjsip.media.SrtpInfo;
import org.pjsip.transport.IpChangeOpInfo;
import org.pjsip.transport.IpChangeParam;
import org.pjsip.transport.TransportConfig;
import org.pjsip.utils.PjSipException;

public class Pjsua {
    static final int EINVAL = 70004;
    static final int EINVALIDOP = 70013;
    static final int ENOTFOUND = 171140;
    /** Delay between the far end's provisional and final answers, in milliseconds. */
    static final long ANSWER_DELAY_MS = 100;

    private ScheduledExecutorService stack;
    private PjsuaListener listener;
    private boolean started;
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Call> calls = new LinkedHashMap<>();
    private final List<TransportConfig> transports = new ArrayList<>();
    private final Map<String, Integer> codecs = new LinkedHashMap<>();
    private OpusCodecConfig opusConfig;
    private final Map<Integer, Integer> recorderPorts = new LinkedHashMap<>();
    private final List<int[]> confLinks = new ArrayList<>();
    private int nextRecorderId, nextConfPort = 1;
    private float micLevel = 1, speakerLevel = 1;

    private class Call {
        final int id;
        final int accountId;
        final String callId = UUID.randomUUID().toString();
        final String remote;
        final boolean incoming;
        final int confPort = nextConfPort++;
        int state;
        int status;
        String statusText = "";
        long confirmedAt;
        boolean hold;

        Call(int id, int accountId, String remote, boolean incoming) {
            this.id = id;
            this.accountId = accountId;
            this.remote = remote;
            this.incoming = incoming;
        }

        CallInfo info() {
            long duration = confirmedAt == 0 ? 0 : (System.currentTimeMillis() - confirmedAt) / 1000;
            int media = state == 5 ? (hold ? 2 : 1) : 0;
            Account account = accounts.get(accountId);
            return new CallInfo(id, callId, account != null ? account.id : null, remote, state, status, statusText,
                    duration, media, incoming, hold, confPort);
        }
    }

    public void createPjsua() {
        stack = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pjsua");
            t.setDaemon(true);
            return t;
        });
    }

    public void initPjsua(PjsuaConfig config, LoggingConfig logging, MediaConfig media) throws PjSipException {
        if (stack == null) {
            throw new PjSipException(EINVALIDOP, "createPjsua first");
        }
        listener = config.listener;
        codecs.put("opus/48000/2", 128);
        codecs.put("G722/16000/1", 127);
        codecs.put("PCMU/8000/1", 126);
        codecs.put("PCMA/8000/1", 125);
        codecs.put("speex/16000/1", 124);
        codecs.put("speex/8000/1", 123);
        codecs.put("speex/32000/1", 122);
        codecs.put("iLBC/8000/1", 121);
        codecs.put("GSM/8000/1", 0);
    }

    public synchronized int transportCreate(int type, TransportConfig config) throws PjSipException {
        if (listener == null) {
            throw new PjSipException(EINVALIDOP, "initPjsua first");
        }
        transports.add(config);
        return transports.size() - 1;
    }

    public synchronized int[] enumTransports() {
        int[] ids = new int[transports.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
        return ids;
    }

    public synchronized String transportGetInfo(int id) throws PjSipException {
        if (id < 0 || id >= transports.size()) {
            throw new PjSipException(EINVAL, "no transport " + id);
        }
        return "transport " + id;
    }

    public List<String> enumAudioDevices() {
        return Arrays.asList("capture", "playback");
    }

    public synchronized void startPjsua() throws PjSipException {
        if (listener == null) {
            throw new PjSipException(EINVALIDOP, "initPjsua first");
        }
        started = true;
    }

    public synchronized Object[] getCodecsInfo() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Integer> codec : codecs.entrySet()) {
            list.add(codec.getKey() + "=" + codec.getValue()
                    + (codec.getKey().startsWith("opus/") && opusConfig != null ? " " + opusConfig : ""));
        }
        return list.toArray();
    }

    public synchronized void setCodecPriority(String codecId, int priority) throws PjSipException {
        if (!codecs.containsKey(codecId)) {
            throw new PjSipException(ENOTFOUND, "no codec " + codecId);
        }
        codecs.put(codecId, priority);
    }

    public synchronized void setOpusCodecConfig(OpusCodecConfig config) throws PjSipException {
        if (!started) {
            throw new PjSipException(EINVALIDOP, "stack not started");
        }
        opusConfig = config;
    }

    public synchronized int addAccount(Account account, boolean isDefault) throws PjSipException {
        if (!started || account.id == null || account.regUri == null) {
            throw new PjSipException(EINVAL, "account needs an id and a registrar on a started stack");
        }
        int id = 0;
        while (accounts.containsKey(id)) {
            id++;
        }
        accounts.put(id, account);
        int accountId = id;
        report(() -> listener.onRegState(accountId, new RegInfo(200, "OK", account.regTimeout)));
        return id;
    }

    public synchronized int accountGetCount() {
        return accounts.size();
    }

    public synchronized AccountInfo accountGetInfo(int accountId) throws PjSipException {
        Account account = account(accountId);
        return new AccountInfo(account.id, true, 200);
    }

    public synchronized void accountDelete(int accountId) throws PjSipException {
        account(accountId);
        accounts.remove(accountId);
        report(() -> listener.onRegState(accountId, new RegInfo(200, "OK", 0)));
    }

    public synchronized int makeCall(int accountId, String uri) throws PjSipException {
        account(accountId);
        if (uri == null || !uri.startsWith("sip:")) {
            throw new PjSipException(EINVAL, "invalid URI " + uri);
        }
        int id = 0;
        while (calls.containsKey(id)) {
            id++;
        }
        Call call = new Call(id, accountId, "<" + uri + ">", false);
        calls.put(id, call);
        change(call, 1, 0, "");
        // The far end rings, then answers, unless the call has moved on meanwhile.
        stack.schedule(() -> progress(call, 1, 3, 180, "Ringing"), ANSWER_DELAY_MS, TimeUnit.MILLISECONDS);
        stack.schedule(() -> progress(call, 3, 5, 200, "OK"), 2 * ANSWER_DELAY_MS, TimeUnit.MILLISECONDS);
        return id;
    }

    private synchronized void progress(Call call, int from, int to, int status, String text) {
        if (calls.get(call.id) == call && call.state == from) {
            change(call, to, status, text);
        }
    }

    public synchronized void answerCall(int callId, int code) throws PjSipException {
        Call call = call(callId);
        if (!call.incoming || call.state > 3) {
            throw new PjSipException(EINVALIDOP, "call " + callId + " is not ringing");
        }
        if (code >= 300) {
            end(call, code, code == 486 ? "Busy Here" : getStatusText(code));
        } else if (code >= 200) {
            change(call, 5, code, "OK");
        } else {
            change(call, 3, code, getStatusText(code));
        }
    }

    public synchronized void hangupCall(int callId, int code, Object message) throws PjSipException {
        Call call = call(callId);
        if (call.state == 5) {
            end(call, 200, "Normal call clearing");
        } else if (call.incoming) {
            end(call, code == 0 ? 603 : code, code == 0 ? "Decline" : getStatusText(code));
        } else {
            end(call, 487, "Request Terminated");
        }
    }

    public synchronized void callSetHold(int callId, Object options) throws PjSipException {
        Call call = confirmed(callId);
        call.hold = true;
        CallInfo info = call.info();
        report(() -> listener.onCallMediaState(callId, info));
    }

    /** A re-INVITE that releases a local hold. */
    public synchronized void callReinvite(int callId) throws PjSipException {
        Call call = confirmed(callId);
        call.hold = false;
        CallInfo info = call.info();
        report(() -> listener.onCallMediaState(callId, info));
    }

    public synchronized void callDialDtmf(int callId, String digits) throws PjSipException {
        confirmed(callId);
        for (char c : digits.toCharArray()) {
            if ("0123456789*#ABCD".indexOf(Character.toUpperCase(c)) < 0) {
                throw new PjSipException(EINVAL, "invalid DTMF digit " + c);
            }
        }
    }

    /** Blind transfer: the far end accepts the REFER and leaves this call. */
    public synchronized void transferCall(int callId, String destination) throws PjSipException {
        Call call = confirmed(callId);
        if (destination == null || !destination.startsWith("sip:")) {
            throw new PjSipException(EINVAL, "invalid URI " + destination);
        }
        end(call, 200, "Call transferred");
    }

    /** Attended transfer: the far end of callId is joined to the far end of replacedBy; both calls end here. */
    public synchronized void transferReplaceCall(int callId, int replacedBy) throws PjSipException {
        Call call = confirmed(callId);
        Call other = confirmed(replacedBy);
        end(call, 200, "Call transferred");
        end(other, 200, "Call transferred");
    }

    public synchronized int[] enumCalls() {
        int[] ids = new int[calls.size()];
        int i = 0;
        for (int id : calls.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    public synchronized int callGetCount() {
        return calls.size();
    }

    public synchronized CallInfo callGetInfo(int callId) throws PjSipException {
        return call(callId).info();
    }

    public synchronized CallStats getCallStats(int callId) throws PjSipException {
        call(callId);
        String best = null;
        for (Map.Entry<String, Integer> codec : codecs.entrySet()) {
            if (codec.getValue() > 0 && (best == null || codec.getValue() > codecs.get(best))) {
                best = codec.getKey();
            }
        }
        if (best == null) {
            return new CallStats("", 0);
        }
        String[] parts = best.split("/");
        return new CallStats(parts[0], Integer.parseInt(parts[1]));
    }

    public synchronized SrtpInfo getCallSrtpInfo(int callId) throws PjSipException {
        Call call = call(callId);
        Account account = accounts.get(call.accountId);
        return new SrtpInfo(call.state == 5 && account != null && account.srtpUse > 0);
    }

    public String getStatusText(int code) {
        switch (code) {
            case 100: return "Trying";
            case 180: return "Ringing";
            case 183: return "Session Progress";
            case 200: return "OK";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 408: return "Request Timeout";
            case 480: return "Temporarily Unavailable";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 503: return "Service Unavailable";
            case 603: return "Decline";
            default: return "Status " + code;
        }
    }

    public synchronized void adjustMicLevel(int slot, float level) throws PjSipException {
        if (slot != 0) {
            throw new PjSipException(EINVAL, "no port " + slot);
        }
        micLevel = level;
    }

    public synchronized void adjustSpeakerLevel(int slot, float level) throws PjSipException {
        if (slot != 0) {
            throw new PjSipException(EINVAL, "no port " + slot);
        }
        speakerLevel = level;
    }

    public synchronized int recorderCreate(String file, int encoding, Object options, int maxSize, int flags)
            throws PjSipException {
        if (file == null || !file.endsWith(".wav")) {
            throw new PjSipException(EINVAL, "recorder needs a .wav file");
        }
        int id = nextRecorderId++;
        recorderPorts.put(id, nextConfPort++);
        return id;
    }

    public synchronized int recorderGetConfPort(int recorderId) throws PjSipException {
        Integer port = recorderPorts.get(recorderId);
        if (port == null) {
            throw new PjSipException(ENOTFOUND, "no recorder " + recorderId);
        }
        return port;
    }

    public synchronized void recorderDestroy(int recorderId) throws PjSipException {
        int port = recorderGetConfPort(recorderId);
        recorderPorts.remove(recorderId);
        confLinks.removeIf(link -> link[0] == port || link[1] == port);
    }

    public synchronized void confConnect(int source, int sink) throws PjSipException {
        if (!portExists(source) || !portExists(sink)) {
            throw new PjSipException(EINVAL, "no conference port " + source + " or " + sink);
        }
        confLinks.add(new int[]{source, sink});
    }

    private boolean portExists(int port) {
        if (port == 0 || recorderPorts.containsValue(port)) {
            return true;
        }
        for (Call call : calls.values()) {
            if (call.confPort == port) {
                return true;
            }
        }
        return false;
    }

    /** Restarts the listeners, updates each account's contact (it registers again) and re-invites the calls. */
    public synchronized void handleIpChange(IpChangeParam param) throws PjSipException {
        if (!started) {
            throw new PjSipException(EINVALIDOP, "stack not started");
        }
        report(() -> listener.onIpChangeProgress(1, true, null));
        for (Map.Entry<Integer, Account> entry : accounts.entrySet()) {
            int id = entry.getKey();
            int timeout = entry.getValue().regTimeout;
            IpChangeOpInfo info = new IpChangeOpInfo(id);
            report(() -> listener.onIpChangeProgress(3, true, info));
            report(() -> listener.onRegState(id, new RegInfo(200, "OK", timeout)));
            if (!calls.isEmpty()) {
                report(() -> listener.onIpChangeProgress(5, true, info));
            }
        }
        report(() -> listener.onIpChangeProgress(6, true, null));
    }

    /** Ends every call and drops the accounts and transports; the stack must be created again. */
    public synchronized void destroy2(int flags) {
        for (Call call : new ArrayList<>(calls.values())) {
            end(call, 503, "Service Unavailable");
        }
        accounts.clear();
        transports.clear();
        recorderPorts.clear();
        confLinks.clear();
        opusConfig = null;
        started = false;
        if (stack != null) {
            stack.shutdown();
        }
    }

    private Account account(int accountId) throws PjSipException {
        Account account = accounts.get(accountId);
        if (account == null) {
            throw new PjSipException(EINVAL, "no account " + accountId);
        }
        return account;
    }

    private Call call(int callId) throws PjSipException {
        Call call = calls.get(callId);
        if (call == null) {
            throw new PjSipException(ENOTFOUND, "no call " + callId);
        }
        return call;
    }

    private Call confirmed(int callId) throws PjSipException {
        Call call = call(callId);
        if (call.state != 5) {
            throw new PjSipException(EINVALIDOP, "call " + callId + " is not confirmed");
        }
        return call;
    }

    private void change(Call call, int state, int status, String text) {
        call.state = state;
        call.status = status;
        call.statusText = text;
        if (state == 5) {
            call.confirmedAt = System.currentTimeMillis();
        }
        CallInfo info = call.info();
        report(() -> listener.onCallState(call.id, info));
        if (state == 5) {
            report(() -> listener.onCallMediaState(call.id, info));
        }
    }

    private void end(Call call, int status, String text) {
        CallStats stats = new CallStats("", 0);
        change(call, 6, status, text);
        calls.remove(call.id);
        confLinks.removeIf(link -> link[0] == call.confPort || link[1] == call.confPort);
        report(() -> listener.onDisconnectedCallStats(call.id, stats));
    }

    private void report(Runnable callback) {
        if (listener != null && !stack.isShutdown()) {
            stack.execute(callback);
        }
    }
}
