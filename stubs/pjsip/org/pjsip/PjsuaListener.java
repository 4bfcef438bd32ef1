// Stand-in for the SIP stack's (org.pjsip) callback interface: what the stack reports to the app.
package org.pjsip;

import org.pjsip.call.CallInfo;
import org.pjsip.call.CallStats;
import org.pjsip.transport.IpChangeOpInfo;

/**
 * Pjsua in this stub never calls onCallTsxState, onDtmf or onBitrateChanged.
 */
public interface PjsuaListener {
    void onRegState(int accountId, RegInfo regInfo);

    void onIncomingCall(int accountId, int callId, CallInfo callInfo, String rxDataInfo);

    void onCallState(int callId, CallInfo callInfo);

    void onCallMediaState(int callId, CallInfo callInfo);

    void onCallTsxState(int callId, CallInfo callInfo);

    void onDisconnectedCallStats(int callId, CallStats callStats);

    void onDtmf(int callId, int digit);

    void onIpChangeProgress(int op, boolean success, IpChangeOpInfo info);

    void onBitrateChanged(int bitrate);

    void onCallCompletedElsewhere(int callId);
}
