package com.zenvavan.glocomgo.pw;

import android.app.Service;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.lifecycle.f0;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.calllog.CallStatsReport;
import com.zenvavan.glocomgo.pw.events.AvatarChangeEvent;
import com.zenvavan.glocomgo.pw.events.CallInfoEvent;
import com.zenvavan.glocomgo.pw.events.CallRecordEvent;
import com.zenvavan.glocomgo.pw.events.CallRecordingStatusEvent;
import com.zenvavan.glocomgo.pw.events.CallStateEvent;
import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.events.CarbonCopyEvent;
import com.zenvavan.glocomgo.pw.events.CarbonSeenEvent;
import com.zenvavan.glocomgo.pw.events.ChatDeliveredEvent;
import com.zenvavan.glocomgo.pw.events.ChatListDeliveredEvent;
import com.zenvavan.glocomgo.pw.events.ChatSeenEvent;
import com.zenvavan.glocomgo.pw.events.ChatSentEvent;
import com.zenvavan.glocomgo.pw.events.ChatSessionEvent;
import com.zenvavan.glocomgo.pw.events.ChatSessionUnread;
import com.zenvavan.glocomgo.pw.events.ChatSessionsEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceParticipantEvent;
import com.zenvavan.glocomgo.pw.events.ConnectionStateEvent;
import com.zenvavan.glocomgo.pw.events.CountEvent;
import com.zenvavan.glocomgo.pw.events.DndEvent;
import com.zenvavan.glocomgo.pw.events.ExtensionPresenceEvent;
import com.zenvavan.glocomgo.pw.events.ExtensionStatusEvent;
import com.zenvavan.glocomgo.pw.events.GroupCreatedEvent;
import com.zenvavan.glocomgo.pw.events.GroupRenamedEvent;
import com.zenvavan.glocomgo.pw.events.MessageIdsRequest;
import com.zenvavan.glocomgo.pw.events.MessageReceivedEvent;
import com.zenvavan.glocomgo.pw.events.MobilePhonesChangedEvent;
import com.zenvavan.glocomgo.pw.events.PBXReloadEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantAddedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantDynamicEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantJoinedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantKickedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantLeftEvent;
import com.zenvavan.glocomgo.pw.events.PhoneStatusEvent;
import com.zenvavan.glocomgo.pw.events.PinnedMessageEvent;
import com.zenvavan.glocomgo.pw.events.SessionCreatedEvent;
import com.zenvavan.glocomgo.pw.events.SessionEvent;
import com.zenvavan.glocomgo.pw.events.SessionMutedEvent;
import com.zenvavan.glocomgo.pw.events.SessionTimestampEvent;
import com.zenvavan.glocomgo.pw.events.SmsDeliveredEvent;
import com.zenvavan.glocomgo.pw.events.SmsFailedEvent;
import com.zenvavan.glocomgo.pw.events.SmsReceivedEvent;
import com.zenvavan.glocomgo.pw.events.SmsSentEvent;
import com.zenvavan.glocomgo.pw.events.TimestampEvent;
import com.zenvavan.glocomgo.pw.events.TypingEvent;
import com.zenvavan.glocomgo.pw.events.UidEvent;
import com.zenvavan.glocomgo.pw.events.UnpinMessageEvent;
import com.zenvavan.glocomgo.pw.events.VmWaitingEvent;
import com.zenvavan.glocomgo.pw.model.AsyncRequestStatus;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.EnhancedServicesResponse;
import com.zenvavan.glocomgo.pw.model.ExtensionsResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.pw.model.VoicemailFileResponse;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.ui.settings.editablenav.NavItem;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.greenrobot.eventbus.EventBus;
import org.pjsip.AccountInfo;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.media.SrtpInfo;
import org.pjsip.utils.PjSipException;

/**
 * A bound service that handles PwConnection messages and connection changes and receives PJSUA
 * callbacks.
 */
public class PwService extends Service implements PwConnection.MessageHandler, PwConnection.PwConnectionListener, PjsuaListener, androidx.lifecycle.q {
    public static final String TAG = PwService.class.getSimpleName();

    private final f0 lifecycleRegistry = new f0(this);

    private IBinder binder = new LocalBinder();

    private PwConnection pwConnection;
    private SysInfo sysInfo;
    private SysFeaturesResponse sysFeatures;

    private Pjsua pjsua;

    private Timer timer;

    private int retryCount;
    SharedPreferences preferences;

    private ConnectivityChangeReceiver connectivityReceiver;
    EventBus eventBus = EventBus.getDefault();

    private boolean destroyed = false;
    private boolean started = false;

    /**
     * Tasks submitted here may run concurrently on two threads. No ordering between them is
     * guaranteed.
     */
    private Executor executor = Executors.newFixedThreadPool(2);

    private int lastCallId = -1;
    private int savedRingerMode = -1;

    /**
     * This is keyed by call id as a string.
     */
    private Map<String, CallStatsReport> callStatsByCallId = new HashMap<>();

    private int activeCallId = -1;
    private List<CodecPriorityActivity.CodecInfo> codecPriorities = null;
    private List<CodecPriorityActivity.CodecInfo> codecPriorities2 = null;
    public int callRecordingState;
    private TelephonyManager telephonyManager;

    /**
     * A checksum result of 1 skips all parsing and leaves every local copy unchanged. Otherwise
     * the method updates the profile, App.extensions, the stored departments and the local
     * database. It logs out and stops early if the own user id appears with another extension or
     * among the archived ones.
     */
    private void processExtensionsResponse(final ExtensionsResponse extensionsResponse) {
        if (extensionsResponse.getChecksumResult() == 1) {
            Logger.info(TAG, "processExtensionsResponse: Checksum result success. Skipping parsing.");
            return;
        }
        String extensionsPwChecksum = extensionsResponse.getChecksum();
        // Only a non-empty checksum replaces the stored one. It is saved before the list checks
        // below, so it is kept even when both lists turn out to be null.
        if (extensionsPwChecksum != null && !extensionsPwChecksum.equals("") && App.getInstance().profile != null) {
            Profile profile = App.getInstance().profile;
            profile.setExtensionsPwChecksum(extensionsPwChecksum);
            profile.saveToPreferences();
        }
        final List<Extension> extensionList = extensionsResponse.getExtensions();
        final List<Extension> archivedExtensions = extensionsResponse.getArchivedExtensions();

        // Processing goes on when at least one of the two lists is present.
        if (extensionList == null && archivedExtensions == null) {
            Logger.debug(TAG, "processExtensionsResponse: Extensions and archived extensions list is null");
            return;
        }

        Logger.debug(TAG, "processExtensionsResponse, extensions count: " + extensionList.size());

        Set<String> departments = new HashSet<>();
        departments.add("All");

        String myUserId = App.getInstance().profile.getUserId();
        for (Extension ext : extensionList) {
            // Clear old group chat profile picture if new extension avatar for existing participant is fetched
            if (!ext.getUserId().equals(myUserId)) {
                if (App.getInstance().pwClient.isAvatarChanged(ext.getExtension(), ext.getAvatar())) {
                    GroupChatIconUtils.INSTANCE.deleteParticipantIcon(App.getInstance().roomDb.chatDao(), ext.getUserId());
                }
            }

            App.getInstance().pwClient.updateAvatar(ext.getExtension(), ext.getAvatar());

            // If extension doesn't have department, add category Uncategorized for it
            if (ext.getDepartments().isEmpty()) {
                ext.getDepartments().add("Uncategorized");
            }
            for (String dep : ext.getDepartments()) {
                if (!departments.contains(dep)) {
                    departments.add(dep);
                }
            }

            if (ext.getUserId().equals(App.getInstance().profile.getUserId())) {
                // is my profile

                if (!App.getInstance().profile.getExtension().equals(ext.getExtension())) {
                    // this is not my extension so log out immediately
                    App.getInstance().logoutAsync(null);
                    // This return comes before App.extensions is refilled, the departments are
                    // saved and the database is updated. All of them keep their previous contents.
                    return;
                }

                String name = ext.getName();
                String avatar = ext.getAvatar();
                String userId = ext.getUserId();

                Profile profile = App.getInstance().profile;
                profile.setName(name);
                profile.setUserId(userId);
                profile.setDepartments(ext.getDepartmentsText());
                profile.saveToPreferences();

                // An empty avatar leaves the profile's stored avatar file name as it was.
                if (!TextUtils.isEmpty(avatar)) {
                    if (!App.getInstance().profile.getAvatarFileName().equals(avatar)) {
                        // Clear old group chat profile picture before new one is configured for your profile
                        GroupChatIconUtils.INSTANCE.deleteParticipantIcon(App.getInstance().roomDb.chatDao(), ext.getUserId());
                    }

                    profile = App.getInstance().profile;
                    profile.setAvatarFileName(avatar);
                    profile.saveToPreferences();
                }

                Logger.debug(TAG, "my name: " + name);
                Logger.debug(TAG, "my avatar: " + avatar);
                Logger.debug(TAG, "my userId: " + userId);
            }
        }

        // The map is rebuilt from active extensions only, keyed by extension number. Archived ones
        // are never put in it, and a repeated extension number keeps the last entry.
        App.getInstance().extensions.clear();
        for (Extension ext : extensionList) {
            App.getInstance().extensions.put(ext.getExtension(), ext);
        }

        if (archivedExtensions != null) {
            for (Extension ext : archivedExtensions) {
                // The archived flag is set on the response objects themselves, so updateExtensions
                // receives them already marked.
                ext.setArchived(true);

                if (App.getInstance().profile.getUserId() != null && ext.getUserId().equals(App.getInstance().profile.getUserId())) {
                    // Your extension is archived, Logging out...
                    App.getInstance().logoutAsync(null);
                    // This return comes after App.extensions has already been replaced with the
                    // new active list. The departments are not saved and the local database is not
                    // updated.
                    return;
                }
            }
        }

        // The set always holds "All", plus "Uncategorized" whenever some extension had no
        // department. Readers must use this exact key string.
        preferences.edit().putStringSet("deparments", departments).apply();

        // The pool has two threads, so this database write and updateRecentCallsAvatars2 below may
        // run at the same time. The avatar update is not guaranteed to see the extensions written
        // here.
        executor.execute(() -> {
            // update extensions in the local database
            App.getInstance().roomDb.extensionDao().updateExtensions(extensionList, archivedExtensions);
        });

        executor.execute(this::updateRecentCallsAvatars2);
    }

    /**
     * The action id is set both as a field of the action and on the command body. On success the
     * response replaces App.dashboard before the event is posted. On error App.dashboard is left
     * unchanged and the event carries code -1 and the throwable's message.
     */
    private void fetchDashboardData() {
        PwCommandBody actionBodyDashboard = new PwCommandBody("cmd_get_dashboard_data");
        actionBodyDashboard.getAction().v("actionid", "dashboard_action_id");
        actionBodyDashboard.setActionId("dashboard_action_id");
        pwConnection.createTypedRequest(actionBodyDashboard, DashboardResponse.class)
                .send(new PwCommand.PwCommandCallback<DashboardResponse>() {
                    @Override
                    public void onCompleted(DashboardResponse response) {
                        Logger.debug(TAG, " call.enqueue onCompleted");
                        App.getInstance().dashboard = response;

                        PwEvents.DashboardDataFetched event = new PwEvents.DashboardDataFetched();
                        event.withDashboardResponse(response);
                        eventBus.post(event);
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.debug(TAG, "call.enqueue onError " + t);

                        PwEvents.DashboardDataFetched event = new PwEvents.DashboardDataFetched();
                        event.onErrorCode(-1);
                        event.onMessage(t.getMessage());

                        eventBus.post(event);
                    }
                });

    }

    /**
     * This returns the first item of type 8, or null when there is none.
     */
    private NavItem findType8NavItem(List<NavItem> navItemsList) {
        for (NavItem navItem : navItemsList) {
            if (navItem.type == 8) {
                return navItem;
            }
        }
        return null;
    }

    /**
     * This returns the first item of type 10, the type that addSmsNavEntry creates, or null when
     * there is none.
     */
    private NavItem findType10NavItem(List<NavItem> navItemsList) {
        for (NavItem navItem : navItemsList) {
            if (navItem.type == 10) {
                return navItem;
            }
        }
        return null;
    }

    /**
     * Only the first type-10 entry is removed, looking in the main nav list before the more list.
     * NAV_SETTINGS is rewritten and the event is posted only when an entry was actually removed.
     */
    private void removeSmsNavEntry() {
        NavItem item = findType10NavItem(App.getInstance().navSettings.getNavItems());
        if (item != null) {
            App.getInstance().navSettings.getNavItems().remove(item);
            String str = App.getInstance().gson.t(App.getInstance().navSettings);
            App.getInstance().preferences.edit().putString("NAV_SETTINGS", str).apply();
            EventBus.getDefault().post(new PwEvents.SmsEnabled());
        } else {
            item = findType10NavItem(App.getInstance().navSettings.getMoreItems());
            if (item != null) {
                App.getInstance().navSettings.getMoreItems().remove(item);
                String str = App.getInstance().gson.t(App.getInstance().navSettings);
                App.getInstance().preferences.edit().putString("NAV_SETTINGS", str).apply();
                EventBus.getDefault().post(new PwEvents.SmsEnabled());
            }
        }
    }

    /**
     * EnhancedServicesUpdated is posted on success, on a failed response and on error, so
     * listeners always get a completion. Only a successful response writes the config.
     */
    private void fetchEnabledEnhancedServices() {
        Logger.debug(TAG, "fetchEnabledEnhancedServices");

        PwCommandBody actionBodyEnhancedServices = new PwCommandBody("cmd_get_enhanced_services");
        pwConnection.createTypedRequest(actionBodyEnhancedServices, EnhancedServicesResponse.class)
                .send(new PwCommand.PwCommandCallback<EnhancedServicesResponse>() {
                    @Override
                    public void onCompleted(EnhancedServicesResponse response) {
                        Logger.debug(TAG, "ACTION_ENHANCED_SERVICES call.enqueue onCompleted: " + response);

                        if (response.isSuccess()) {
                            PbxwareConfig config = PbxwareConfig.getInstance(App.getInstance());
                            config.setEnabledEnhancedServices(response.getEnabledServices());
                            config.saveSettings();

                            eventBus.post(new PwEvents.EnhancedServicesUpdated());
                        } else {
                            eventBus.post(new PwEvents.EnhancedServicesUpdated());
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.debug(TAG, "ACTION_ENHANCED_SERVICES call.enqueue onError " + t);

                        eventBus.post(new PwEvents.EnhancedServicesUpdated());
                    }
                });
    }

    /**
     * This does nothing when a type-10 entry is already in either list, so repeated calls add at
     * most one entry. The main bar takes it while it holds fewer than 5 items. For example, with 4
     * items it becomes the 5th, and with 5 it goes to the more list.
     */
    private void addSmsNavEntry() {
        NavItem item = findType10NavItem(App.getInstance().navSettings.getNavItems());
        if (item != null) {
            return;
        }
        item = findType10NavItem(App.getInstance().navSettings.getMoreItems());
        if (item != null) {
            return;
        }

        item = new NavItem(10, "sht_ic_sms");

        if (App.getInstance().navSettings.getNavItems().size() < 5) {
            App.getInstance().navSettings.getNavItems().add(item);
        } else {
            App.getInstance().navSettings.getMoreItems().add(item);
        }

        String str = App.getInstance().gson.t(App.getInstance().navSettings);
        App.getInstance().preferences.edit().putString("NAV_SETTINGS", str).apply();
        EventBus.getDefault().post(new PwEvents.SmsEnabled());
    }

    /**
     * The receiver is kept in a field so the same instance is available when it has to be
     * unregistered.
     */
    private void registerConnectivityChangeReceiver() {
        Logger.debug(TAG, "registerConnectivityChangeReceiver");
        connectivityReceiver = new ConnectivityChangeReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }


    /**
     * Decoding and saving run on the executor, and VoicemailFile is posted from the same task, so
     * it is posted only after the save has run. Both a failed response and a transport error are
     * reported as LoginFailed carrying the message.
     */
    private void fetchVoicemailFile(PwEvents.FetchVoicemailFile request) {
        Logger.debug(TAG, "fetchVoicemailFile " + request);
        PwCommandBody actionBodyVmGetFile = new PwCommandBody("cmd_vm_get_file");
        actionBodyVmGetFile.getAction().v("file", request.getFileName());
        actionBodyVmGetFile.getAction().v("folder", request.getFolder());

        pwConnection.createTypedRequest(actionBodyVmGetFile, VoicemailFileResponse.class)
                .send(new PwCommand.PwCommandCallback<VoicemailFileResponse>() {
                    @Override
                    public void onCompleted(final VoicemailFileResponse response) {
                        Logger.debug(TAG, "JSON_FIELD_VOICEMAIL_GET_FILE call.enqueue onCompleted: " + response);

                        if (response.isSuccess()) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // The third argument is true only when the folder is exactly
                                    // "new".
                                    decodeAndSaveVoicemail(response.getData(), response.getFileName(), response.getFolder().equals("new"));
                                    eventBus.post(new PwEvents.VoicemailFile(response.getFileName()));
                                }
                            });
                        } else {
                            PwEvents.LoginFailed loginFailed = new PwEvents.LoginFailed(response.getErrorMessage());
                            eventBus.post(loginFailed);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.debug(TAG, "JSON_FIELD_VOICEMAIL_GET_FILE call.enqueue onError " + t);
                        PwEvents.LoginFailed loginFailed = new PwEvents.LoginFailed(t.getMessage());
                        eventBus.post(loginFailed);
                    }
                });
    }

    /**
     * This maps server event names to the classes their payloads are read into. Several names
     * share a class, such as call connected and finished, or the four conference participant
     * events.
     */
    private void registerEventClasses() {
        pwConnection.registerEventClass("event_call_started", CallInfoEvent.class);
        pwConnection.registerEventClass("event_call_connected", CallStateEvent.class);
        pwConnection.registerEventClass("event_call_finished", CallStateEvent.class);
        pwConnection.registerEventClass("chat_event_session_created", SessionCreatedEvent.class);
        pwConnection.registerEventClass("chat_event_remote_session_created", SessionCreatedEvent.class);
        pwConnection.registerEventClass("chat_event_msg", MessageReceivedEvent.class);
        pwConnection.registerEventClass("event_call_updated", CallUpdatedEvent.class);
        pwConnection.registerEventClass("chat_event_msg_sent", ChatSentEvent.class);
        pwConnection.registerEventClass("chat_event_delivered", ChatDeliveredEvent.class);
        pwConnection.registerEventClass("chat_event_list_delivered", ChatListDeliveredEvent.class);
        pwConnection.registerEventClass("chat_event_seen", ChatSeenEvent.class);
        pwConnection.registerEventClass("chat_event_typing", TypingEvent.class);
        pwConnection.registerEventClass("chat_event_carbon_copy", CarbonCopyEvent.class);
        pwConnection.registerEventClass("chat_event_carbon_seen", CarbonSeenEvent.class);
        pwConnection.registerEventClass("chat_event_group_created", GroupCreatedEvent.class);
        pwConnection.registerEventClass("chat_event_group_renamed", GroupRenamedEvent.class);
        pwConnection.registerEventClass("chat_event_sessions_deleted", ChatSessionsEvent.class);
        pwConnection.registerEventClass("chat_event_participant_left", ParticipantLeftEvent.class);
        pwConnection.registerEventClass("chat_event_participants_joined", ParticipantJoinedEvent.class);
        pwConnection.registerEventClass("chat_event_added", ParticipantAddedEvent.class);
        pwConnection.registerEventClass("chat_event_session_muted", SessionMutedEvent.class);
        pwConnection.registerEventClass("chat_event_session_pinned", SessionTimestampEvent.class);
        pwConnection.registerEventClass("chat_event_session_unpinned", ChatSessionEvent.class);
        pwConnection.registerEventClass("chat_event_message_pinned", PinnedMessageEvent.class);
        pwConnection.registerEventClass("chat_event_message_unpinned", UnpinMessageEvent.class);
        pwConnection.registerEventClass("chat_event_pinned_message_removed", SessionEvent.class);
        pwConnection.registerEventClass("chat_event_participant_kicked", ParticipantKickedEvent.class);
        pwConnection.registerEventClass("chat_event_connection_state", ConnectionStateEvent.class);
        pwConnection.registerEventClass("chat_event_session_unread", ChatSessionUnread.class);
        pwConnection.registerEventClass("chat_event_msgs_deleted", MessageIdsRequest.class);
        pwConnection.registerEventClass("event_sms_received", SmsReceivedEvent.class);
        pwConnection.registerEventClass("event_sms_sent", SmsSentEvent.class);
        pwConnection.registerEventClass("event_sms_delivered", SmsDeliveredEvent.class);
        pwConnection.registerEventClass("event_sms_failed", SmsFailedEvent.class);
        pwConnection.registerEventClass("event_presence_changed", ExtensionPresenceEvent.class);
        pwConnection.registerEventClass("event_mobile_phones_changed", MobilePhonesChangedEvent.class);
        pwConnection.registerEventClass("event_conf_started", ParticipantDynamicEvent.class);
        pwConnection.registerEventClass("event_conf_finished", UidEvent.class);
        pwConnection.registerEventClass("event_conf_join", ConferenceParticipantEvent.class);
        pwConnection.registerEventClass("event_conf_talking", ConferenceParticipantEvent.class);
        pwConnection.registerEventClass("event_conf_mute", ConferenceParticipantEvent.class);
        pwConnection.registerEventClass("event_conf_leave", ConferenceParticipantEvent.class);
        pwConnection.registerEventClass("event_async_req_status", AsyncRequestStatus.class);
        pwConnection.registerEventClass("event_voicemail_message_waiting", VmWaitingEvent.class);
        pwConnection.registerEventClass("event_block_callerid", ExtensionStatusEvent.class);
        pwConnection.registerEventClass("event_call_forwarding", PhoneStatusEvent.class);
        pwConnection.registerEventClass("event_dnd", DndEvent.class);
        pwConnection.registerEventClass("event_avatar_changed", AvatarChangeEvent.class);
        pwConnection.registerEventClass("reload", PBXReloadEvent.class);
        pwConnection.registerEventClass("event_call_record_status", CallRecordingStatusEvent.class);
        pwConnection.registerEventClass("event_new_call_history_item", CallRecordEvent.class);
        pwConnection.registerEventClass("event_call_history_cleared", TimestampEvent.class);
        pwConnection.registerEventClass("event_missed_calls_count", CountEvent.class);
    }

    /**
     * Every call is looked up through getCalls. An exception for any one call id propagates, and
     * no count is returned.
     */
    public int countActiveCalls() throws PjSipException {
        int cnt = 0;
        for (CallInfo callInfo : getCalls()) {
            if (callInfo.getInvState() != 0) {
                if (callInfo.getInvState() == 5) {
                    cnt++;
                }
            }
        }
        return cnt;
    }

    /**
     * Only the first id returned by enumCalls is re-invited. With several calls the others are
     * left untouched, and with none nothing happens.
     */
    public void reinviteCurrentCall() throws PjSipException {
        Logger.debug(TAG, "reinviteCurrentCall");
        int[] callIds = pjsua.enumCalls();
        if (callIds.length > 0) {
            reinviteCall(callIds[0]);
        }
    }

    /**
     * The list is filled on first use. Callers get a copy, so changing it does not alter the
     * stored priorities.
     */
    public List<CodecPriorityActivity.CodecInfo> getCodecPriorities() {
        if (codecPriorities == null) {
            initPrimaryCodecs();
        }

        return new ArrayList<>(codecPriorities);
    }


    /**
     * A forced restart destroys the stack even while calls exist, and it also clears
     * notifications. A non-forced one restarts only when callGetCount is 0. In both cases the
     * account is added back unless "sipOverMobile" is false and isWifiConnected returns true.
     */
    public void restartPjsua(boolean force) throws PjSipException {
        Logger.debug(TAG, "restartPjsua force=" + force);

        if (force) {
            NotificationHelper.getInstance(this).clearNotifications();
            pjsua.destroy2(0);
            startPjsua();
            boolean wifiEnabled = preferences.getBoolean("sipOverMobile", true);
            if (wifiEnabled == false && App.getInstance().isWifiConnected() == true) {
                Logger.warn(TAG, "Sip over mobile disabled");
            } else {
                addAccount("restartPjsua");
            }
        } else {
            if (pjsua.callGetCount() == 0) {
                pjsua.destroy2(0);
                startPjsua();
                boolean wifiEnabled = preferences.getBoolean("sipOverMobile", true);
                if (wifiEnabled == false && App.getInstance().isWifiConnected() == true) {
                    Logger.warn(TAG, "Sip over mobile disabled");
                } else {
                    addAccount("restartPjsua");
                }
            } else {
                Logger.warn(TAG, "Not restarting pjsua, there are groupActive calls");
            }
        }
    }

    public CallInfo getCallInfo(int callId) throws PjSipException {
        Logger.debug(TAG, "getCallInfo callId=" + callId);
        return pjsua.callGetInfo(callId);
    }

    public SrtpInfo getCallSrtpInfo(int callId) throws PjSipException {
        Logger.debug(TAG, "getCallSrtpInfo callId=" + callId);
        return pjsua.getCallSrtpInfo(callId);
    }

    /**
     * When "sipOverMobile" is false and isWifiConnected returns true, the status is set to
     * unregistered and account 0 is deleted if present. Nothing is registered in that case.
     * Otherwise an account is added only when none exists, and index 0 is treated as the single
     * account.
     */
    public void retryRegisterIfNeeded(String why) throws PjSipException {
        boolean wifiEnabled = App.getInstance().preferences.getBoolean("sipOverMobile", true);

        Logger.debug(TAG, "retryRegisterIfNeeded from=" + why + " sipovermobile:" + wifiEnabled + " isMobile:" + App.getInstance().isWifiConnected());
        if (wifiEnabled == false && App.getInstance().isWifiConnected() == true) {
            Logger.warn(TAG, "Not adding account, SIP over mobile is disabled");
            App.getInstance().serviceOne.setRegistrationStatus(false, 0, getString(R.string.sip_disabled_on_mobile));

            if (pjsua.accountGetCount() > 0) {
                pjsua.accountDelete(0);
            }
            return;
        }

        // retry register or check if registered
        if (pjsua.accountGetCount() == 0) {
            addAccount("retryRegisterIfNeeded");
        } else {
            AccountInfo accInfo = pjsua.accountGetInfo(0);
            Logger.debug(TAG, "accountInfo=" + accInfo);
            if (accInfo.isOnlineStatus() == true) {
                accInfo.getStatusCode();
            }
        }
    }

    /**
     * This returns the live map rather than a copy, so callers' changes affect the service's
     * stats.
     */
    public Map<String, CallStatsReport> getEntryMap() {
        return callStatsByCallId;
    }

    /**
     * The result follows the order of enumCalls, and a null or empty id array gives an empty list.
     * A failure on any single id aborts the whole call with PjSipException.
     */
    public List<CallInfo> getCalls() throws PjSipException {
        Logger.debug(TAG, "getCalls");

        List<CallInfo> resultList = new ArrayList<>();
        int[] callIds = pjsua.enumCalls();
        Logger.debug(TAG, "callIds=" + Arrays.toString(callIds));

        if (callIds != null && callIds.length > 0) {
            for (int i = 0; i < callIds.length; i++) {
                CallInfo info = pjsua.callGetInfo(callIds[i]);
                resultList.add(info);
            }
        }

        return resultList;
    }

    public static class BitrateChanged {
        public BitrateChanged(int level) {
        }
    }

}
