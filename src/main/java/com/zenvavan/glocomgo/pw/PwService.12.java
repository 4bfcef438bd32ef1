package com.zenvavan.glocomgo.pw;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.events.app.DisconnectEvent;
import com.zenvavan.glocomgo.events.ToggleEvent;
import com.zenvavan.glocomgo.events.app.TransferActiveCall;
import com.zenvavan.glocomgo.pw.model.MarkAsUnreadResponse;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.sip.service.CallAudioController;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.zenvavan.glocomgo.utils.Logger;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

/**
 * Background service that owns the PwConnection, receives EventBus commands and reacts to network
 * and phone-call state changes for SIP calls.
 */
public class PwService extends Service implements PwConnection.MessageHandler,
    PwConnection.PwConnectionListener, PjsuaListener, LifecycleOwner {
  public static final String TAG = PwService.class.getSimpleName();

  private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
  private PwConnection pwConnection;
  private IBinder binder = new LocalBinder();
  private SysInfo sysInfo;
  private SysFeaturesResponse sysFeatures;

  BroadcastReceiver broadcastReceiver;

  private boolean keepAlive;
  private int lastStartId;
  Handler handler;
  int callStateType = -1;
  EventBus eventBus = EventBus.getDefault();
  private boolean connected = false;
  /**
   * Posts here run on the main thread, whichever thread the broadcast or phone callback arrives
   * on.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());
  private int lastNetworkType = -1;
  private int savedRingerMode = -1;
  private TelephonyManager telephonyManager;
  private Timer timer;
  private Pjsua pjsua;

  public interface CallStateListener {
    void onCallInfo(CallInfo info);
  }

  /**
   * In-process binders get the service instance directly.
   */
  public class LocalBinder extends Binder {
    public PwService getService() {
      return PwService.this;
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PwEvents.MarkSessionAsUnread chatSessionEvent) {
    PwCommandBody command = new PwCommandBody("chat_action_unread_session");
    command.getData().addProperty("session_id", chatSessionEvent.sessionUid);
    command.setAction("ACTION_UNREAD_SESSION");
    // Without a connection the request is dropped and no response event is posted.
    if (pwConnection != null) {
      pwConnection.createTypedRequest(command, PwResponse.class).send(
          new PwCommand.PwCommandCallback<PwResponse>() {
            @Override public void onCompleted(PwResponse response) {
              Logger.d(TAG, "Marking session as unread successful " + response);
              // EventBus delivers by the posted object's class, so the reply is copied into a
              // MarkAsUnreadResponse to reach subscribers of that type.
              PwResponse unreadResponse = new MarkAsUnreadResponse();
              unreadResponse.setErrorCode(response.getErrorCode());
              unreadResponse.setErrorMessage(response.getErrorMessage());
              unreadResponse.setSuccess(response.getSuccess());
              unreadResponse.setAction(response.getAction());
              eventBus.post(unreadResponse);
            }

            @Override public void onError(Throwable ex) {
              Logger.d(TAG, "Marking session as unread unsuccessful " + ex);
              PwResponse errorResponse = new MarkAsUnreadResponse();
              // Failure is signalled with error code -1 and the exception message; success is left
              // unset.
              errorResponse.setErrorCode(-1);
              errorResponse.setErrorMessage(ex.getMessage());
              eventBus.post(errorResponse);
            }
          });
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PwEvents.DeleteCallHistory deleteCallHistory) {
    Logger.d(TAG, "onEvent: deleteCallHistory");
    PwCommandBody commandBody = new PwCommandBody("cmd_clear_call_history");
    commandBody.setAction("ACTION_CLEAR_CALL_HISTORY");
    if (pwConnection != null) {
      pwConnection.createTypedRequest(commandBody, PwResponse.class).send(
          new PwCommand.PwCommandCallback<PwResponse>() {
            @Override public void onCompleted(PwResponse response) {
              Logger.d(TAG, "onCompleted: ");
              if (response.isSuccessful()) {
                Logger.d(TAG, "response: " + response);
              }
            }

            @Override public void onError(Throwable ex) {
              Logger.d(TAG, "onError: " + ex);
            }
          });
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PwEvents.MarkMissedCallSeen markMissedCallSeen) {
    Logger.d(TAG, "onEvent: markMissedCallSeen");
    PwCommandBody commandBody = new PwCommandBody("cmd_call_history_seen");
    commandBody.setAction("ACTION_CALL_HISTORY_SEEN");
    if (pwConnection != null) {
      pwConnection.createTypedRequest(commandBody, PwResponse.class).send(
          new PwCommand.PwCommandCallback<PwResponse>() {
            @Override public void onCompleted(PwResponse response) {
              Logger.d(TAG, "onCompleted: MarkMissedCallSeen");
              if (response.isSuccessful()) {
                Logger.d(TAG, "response: " + response);
              }
            }

            @Override public void onError(Throwable ex) {
              Logger.d(TAG, "onError: " + ex);
            }
          });
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PwEvents.ResolveDnsEvent resolveDnsEvent) {
    Logger.d(TAG, "onEvent " + resolveDnsEvent.getClass().getSimpleName());
    resolveDnsSrv(resolveDnsEvent.hostname, new DnsResolveListener() {
      @Override public void onFailure() {
        // On failure, notify subscribers
        PwEvents.DnsResolutionDone done = new PwEvents.DnsResolutionDone();
        done.success = false;
        eventBus.post(done);
      }

      @Override public void onResolved(String serverAddress, int serverPort) {
        Profile profile = App.getInstance().profile;
        // The profile is saved before DnsResolutionDone is posted, so subscribers read the new
        // server address.
        profile.setServerAddress(serverAddress);
        // Persist profile object
        profile.saveToPreferences();
        // Notify subscribers
        eventBus.post(new PwEvents.DnsResolutionDone());
      }
    });
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PwEvents.TokenUpdated tokenUpdated) {
    Logger.d(TAG, "onEvent " + tokenUpdated.getClass().getSimpleName());
    // The push token is sent only once the connection state is at least 4. Earlier updates are
    // dropped here, not queued.
    if (pwConnection != null && pwConnection.isStateAtLeast(4)) {
      registerPushToken(tokenUpdated.getToken(), App.getInstance().profile.getPublicKey());
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DisconnectEvent disconnectEvent) {
    Logger.d(TAG, "onEvent " + disconnectEvent.getClass().getSimpleName());
    // The rest of teardown runs only once the connection reports it is destroyed. A logged-out
    // profile is wiped and the service is not stopped here. Otherwise keepAlive is cleared and the
    // service stops with lastStartId, which Android honours only if no newer start request has
    // arrived.
    pwConnection.destroy(new PwConnection.DestroyListener() {
      @Override public void onDone() {
        Logger.d(TAG, "PwConnection.DestroyListener onDone");
        eventBus.unregister(PwService.this);
        try {
          // unregisterReceiver throws IllegalArgumentException when the receiver was never
          // registered or was already removed, so that case is only logged.
          unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
          Logger.w(TAG, "couldn't unregister networkBroadcastReceiver, not registered");
        }

        App.getInstance().connectionStatus.update(false, 0, "Disconnected");

        if (App.getInstance().profile.isLoggedOut()) {
          Profile profile = App.getInstance().profile;
          profile.reset();
          profile.saveToPreferences();
          App.getInstance().clearDatabaseCache();
          clearAvatarsAndVoicemailFiles();
          GroupChatIconUtils.INSTANCE.clearIcons(getApplicationContext());
          // Disable biometric auth
          App.getInstance().preferences.edit().putBoolean("BIOMETRIC_AUTHENTICATION", false).apply();
        } else {
          keepAlive = false;
          stopSelf(lastStartId);
        }
      }
    });
  }

  public static class CallClearedEvent {
  }

  public static class BitrateChanged {
    public BitrateChanged(int value) {
    }
  }

  public interface DnsResolveListener {
    void onFailure();
    void onResolved(String server, int port);
  }

  private class ConnectivityChangeReceiver extends BroadcastReceiver {
    /**
     * Logs the action, component and every extra, or notes that there were none.
     */
    private void logIntent(Intent intent, String tag) {
      Logger.i(tag, "action: " + intent.getAction());
      Logger.i(tag, "component: " + intent.getComponent());
      Bundle extras = intent.getExtras();
      if (extras != null) {
        for (String key : extras.keySet()) {
          Logger.i(tag, "key [" + key + "]: " + extras.get(key));
        }
      } else {
        Logger.i(tag, "no extras");
      }
    }

    @Override public void onReceive(Context context, Intent intent) {
      Logger.d(TAG, "ConnectivityChangeReceiver onReceive");

      logIntent(intent, TAG + " ConnectivityChangeReceiver");
      // The in-call tone is queued on the main thread before the new network is checked, so it
      // plays even when SIP stays disabled.
      if (getCallCount() > 0) {
        mainHandler.post(new Runnable() {
          @Override public void run() {
            Logger.d(TAG, "ConnectivityChangeReceiver onReceive has calls play tone");
            CallAudioController.getInstance(App.getInstance()).playInCallTone(6);
          }
        });
      }

      boolean noData;
      final int activeName = getActiveNetworkType();

      // -1 is treated as no active network. Then only active calls produce a ToggleEvent(false),
      // and with no calls nothing is posted.
      if (activeName != -1) {
        boolean sipOverMobile = App.getInstance().preferences.getBoolean("sipOverMobile", true);
        noData = (App.getInstance().isOnMobileData() && !sipOverMobile);

        if (noData) {
          Logger.w(TAG, "SIP disabled on mobile data, no-op");
        } else {
          // With no SIP account yet, an account is added instead of handling a network change.
          // lastNetworkType is not updated on this path, so the next broadcast with an account
          // present compares against the older type.
          if (pjsua.accountGetCount() == 0) {
            try {
              addAccount("ConnectivityChangeReceiver onReceive");
            } catch (PjSipException e) {
              Logger.w(TAG, "Couldn't add account " + e);
              e.printStackTrace();
            }
          } else {
            // Only a change of network type triggers handleNetworkChange; repeated broadcasts for
            // the same type are ignored.
            if (activeName != lastNetworkType) {
              lastNetworkType = activeName;
              handleNetworkChange();
            }
          }
          eventBus.post(new ToggleEvent(true));
        }
      } else {
        if (getCallCount() > 0) {
          // Calls active, but the network disconnected.
          eventBus.post(new ToggleEvent(false));
        }
      }
    }
  }

  private class PhoneStateCallListener extends PhoneStateListener {
    @Override public void onCallStateChanged(int state, String phoneNumber) {
      super.onCallStateChanged(state, phoneNumber);
      switch (state) {
        case TelephonyManager.CALL_STATE_OFFHOOK:
          Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_OFFHOOK");
          eventBus.post("CALL_STATE_OFFHOOK");
          try {
            // When the device call goes off-hook, SIP calls are put on hold; a failure is only
            // logged.
            holdCallsExcept(-2);
          } catch (PjSipException e) {
            Logger.w(TAG, "Error putting calls on hold in CALL_STATE_OFFHOOK");
            e.printStackTrace();
          }
          break;

        case TelephonyManager.CALL_STATE_RINGING:
          Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_RINGING");
          if (getCallCount() > 0) {
            // Disable the ringer and play the in-call tone after a 1s delay
            mainHandler.postDelayed(new Runnable() {
              @Override public void run() {
                disableRinger();
                CallAudioController.getInstance(App.getInstance()).playInCallTone(1);
              }
            }, 1000);
          }
          break;

        case TelephonyManager.CALL_STATE_IDLE:
          Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_IDLE");
          // -1 means no ringer mode was saved, so there is nothing to restore.
          if (savedRingerMode > -1) {
            restoreRinger();
          }
          // If counting fails, active stays 0 and no reinvite is tried.
          int active = 0;
          try {
            active = countActiveCalls();
          } catch (PjSipException e) {
            Logger.w(TAG, "Couldn't get groupActive calls count");
            e.printStackTrace();
          }
          // Only a single active call is reinvited; with none or several, calls are left as they
          // are.
          if (active == 1) {
            try {
              reinviteCurrentCall();
            } catch (PjSipException e) {
              Logger.w(TAG, "Couldn't reinvite current call");
              e.printStackTrace();
            }
          }
          eventBus.post("CALL_STATE_IDLE");
          break;
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(TransferActiveCall transfer) {
    Logger.d(TAG, "onEvent Events.TransferActiveCall");
    int id = transfer.getCallId();
    int[] activeCalls = pjsua.enumCalls();

    // A call id of -1, or no calls at all, skips the transfer.
    if (id != -1 && activeCalls != null && activeCalls.length > 0) {
      try {
        pjsua.callGetInfo(id);
        // The destination is addressed as sip:<destination>@<profile server address>. If the
        // transfer throws, the call is not hung up.
        pjsua.transferCall(id,
            "sip:" + transfer.getDestination() + "@" + App.getInstance().profile.getServerAddress());
        hangupCall(id);
      } catch (PjSipException e) {
        Logger.w(TAG, "Couldn't transfer call: " + e);
        e.printStackTrace();
      }
    }
  }
}
