/*
 * Holds a user account's credentials, server and SIP settings, presence, counters and sync
 * timestamps in memory, and mirrors them to a private SharedPreferences file named "profile". The
 * constructor loads every persisted field from that file. The fluent setters change memory only
 * until saveToPreferences writes the whole set in one asynchronous edit. setCustomStatuses and the
 * chat, voicemail and recents timestamp setters are the exceptions: they write their own key at
 * once. getSipUri and getSipUriWithUser build a SIP address from the host, port and transport
 * fields. reset clears session state in memory so that a later save persists the logged-out
 * profile.
 */
package com.zenvavan.glocomgo.pw.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.telcoswitch.callswitchcommunicator6.R;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

public class Profile {
    /**
     * The "profile" file opened in the constructor; every load, save and immediately persisting
     * setter goes through this field.
     */
    SharedPreferences preferences;

    private String cidListCommand = "";
    private String monitoringCommand;
    private String musicOnHoldCommand;
    private String vmTransferCommand;
    private String voicemailCommand;
    public String international = "";
    /**
     * Default avatar resource URI, kept on load when no "avatarUri" value is stored;
     * saveToPreferences writes it back unchanged unless something replaces it.
     */
    private String avatarUri = "android.resource://com.telcoswitch.callswitchcommunicator6/2131231028";
    private String filedSmsNumber = "";
    private boolean disableChat;
    private boolean sipTls;
    private String sipProxy = "";
    private String passwordProxyApiVersion = "";
    private String license = "";
    private boolean loggedOut;
    private boolean completed;
    private int edition;
    private int unreadSmsMessageCount;
    private int unreadChatMessageCount;
    private int voicemailCount;
    private int missedCallCount;
    private String name = "";
    private String formattedNumber = "";
    private String email = "";
    private String emailIv = "";
    private String password = "";
    private String passwordIv = "";
    private String userId = "";
    private String serverAddress = "";
    private String countryCode = "";
    private String phoneNumber = "";
    private String extension = "";
    private String secret = "";
    private String protocolVersion = "";
    private String avatarFileName = "";
    private String tenantCode = "";
    /**
     * "N/A" survives loading when no "departments" key exists, because the load passes the current
     * value as the default.
     */
    private String departments = "N/A";
    /**
     * Starts empty so getPhoneNumbers never returns null on a fresh instance; the load replaces it
     * with a parsed list, which is empty when nothing is stored.
     */
    private List<PhoneNumber> phoneNumbers = new ArrayList<>();
    private boolean smsPermissionsEnabled;
    /**
     * Kept as a string; the load uses "443" as its fallback, and reset does not touch it.
     */
    private String sslPort = "443";
    private String publicKey;
    /**
     * Persisted and loaded as an int with default 0, and reset leaves it unchanged.
     */
    private int pbxCountryPrefix = 0;
    private int sipPort;
    /**
     * -1 means no dedicated TCP port; getSipUri and getSipUriWithUser only use this value when it
     * is above -1.
     */
    private int tcpPort = -1;
    /**
     * -1 means no dedicated TLS port, so TLS falls back to sipPort + 1 in the URI builders.
     */
    private int tlsPort = -1;
    private String extensionsPwChecksum = "";
    private String pbxVersion = "";
    private int presenceStatusCode = 0;
    private String presenceStatusMessage = "";
    private int presenceStatusIcon = 0;
    /**
     * Presence defaults match the load defaults (online 1, mobile 1, desktop 0), so a missing key
     * and a reset give the same values.
     */
    private long presenceOnlineStatus = 1;
    private int presenceMobileStatus = 1;
    private long presenceDesktopStatus = 0;
    /**
     * Null until setCustomStatuses runs or the load finds stored JSON; callers of
     * getCustomStatuses must handle null.
     */
    private ArrayList<ExtensionPresenceCustomStatus> customStatuses = null;
    private long chatSyncTimestamp = 0;
    private int fssMaxFileSize;
    private long voicemailSyncTimestamp = 0;
    private long recentsSyncTimestamp = 0;
    private String passwordProxyAuthVersion = "";
    private boolean allowE164 = false;
    private boolean deviceSwitch = false;
    private boolean callHistorySyncEnabled = false;
    private boolean mmsEnabled = false;
    /**
     * Held in memory only; neither saveToPreferences nor the load touches it, so every new
     * instance starts with null here until setPrivateKey is called.
     */
    private PrivateKey privateKey;

    /**
     * Opens the "profile" file in private mode and fills all persisted fields from it right away.
     * A new instance therefore reflects whatever the last save or immediately persisting setter
     * wrote.
     */
    public Profile(Context context) {
        preferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        loadProfileFromPreferences(preferences);
    }

    /**
     * Builds a new array on each call, so a caller can change its copy without affecting later
     * callers; the list holds nine MIME types across audio, PDF, text, video and image.
     */
    public static String[] getAllowedMimeTypes() {
        return new String[] {
            "audio/mpeg",
            "audio/ogg",
            "audio/amr",
            "application/pdf",
            "text/plain",
            "video/mp4",
            "image/jpeg",
            "image/png",
            "image/gif"
        };
    }

    /**
     * Puts the host unchanged between the https scheme and the "/password-recovery/" path, keeping
     * the trailing slash. No validation is done, so a host with a port, such as "h:8443", passes
     * through as is.
     */
    public static String buildPasswordRecoveryUrl(String host) {
        return "https://" + host + "/password-recovery/";
    }

    /**
     * Returns the live list, not a copy: changes made through it show up in the next
     * saveToPreferences.
     */
    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public Profile setDepartments(String departments) {
        this.departments = departments;
        return this;
    }

    public ArrayList<ExtensionPresenceCustomStatus> getCustomStatuses() {
        return customStatuses;
    }

    /**
     * Writes the statuses as Gson JSON with commit, which blocks the calling thread, before
     * updating the field. saveToPreferences never writes this key, so this setter is the only
     * place where it is stored.
     */
    public void setCustomStatuses(ArrayList<ExtensionPresenceCustomStatus> customStatuses) {
        this.preferences.edit()
                .putString("KEY_PRESENCE_CUSTOM_STATUSES", App.getInstance().gson.toJson(customStatuses))
                .commit();
        this.customStatuses = customStatuses;
    }

    public Profile setAllowE164(boolean allowE164) {
        this.allowE164 = allowE164;
        return this;
    }

    public int getPresenceStatusCode() {
        return presenceStatusCode;
    }

    public Profile setEmail(String email) {
        this.email = email;
        return this;
    }

    public int getPresenceStatusIcon() {
        return presenceStatusIcon;
    }

    public Profile setEmailIv(String emailIv) {
        this.emailIv = emailIv;
        return this;
    }

    public String getPresenceStatusMessage() {
        return presenceStatusMessage;
    }

    public Profile setExtension(String extension) {
        this.extension = extension;
        return this;
    }

    /**
     * Chooses what the UI shows for the user's presence. A non-empty custom message takes
     * precedence over the numeric code.
     */
    public String getPresenceStatusDisplay() {
        int stringId = R.string.presence_available;
        if (presenceStatusMessage != null && !presenceStatusMessage.isEmpty()) {
            // -1 is a marker meaning "return the message", not a resource id. For example, code 2
            // with the message "At lunch" returns "At lunch" instead of the do-not-disturb text.
            stringId = -1; // force message
        } else {
            // Only codes 1, 2 and 3 map to busy, do-not-disturb and away. 0 and any other value,
            // such as 7 or -1, fall through to available.
            switch (presenceStatusCode) {
                case 1:
                    stringId = R.string.presence_busy;
                    break;
                case 2:
                    stringId = R.string.presence_dnd;
                    break;
                case 3:
                    stringId = R.string.presence_away;
                    break;
                case 0:
                default:
                    stringId = R.string.presence_available;
                    break;
            }
        }

        if (stringId == -1) {
            // This branch is only reached with a non-empty message, so the null check is a second
            // guard against null.
            return presenceStatusMessage == null ? "" : presenceStatusMessage;
        } else {
            // Resolves the resource through the application instance, so App must already be
            // initialised when this is called.
            return App.getInstance().getString(stringId);
        }
    }

    public Profile setExtensionsPwChecksum(String extensionsPwChecksum) {
        this.extensionsPwChecksum = extensionsPwChecksum;
        return this;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Profile setFssMaxFileSize(int fssMaxFileSize) {
        this.fssMaxFileSize = fssMaxFileSize;
        return this;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public Profile setFormattedNumber(String formattedNumber) {
        this.formattedNumber = formattedNumber;
        return this;
    }

    public String getPasswordProxyApiVersion() {
        return passwordProxyApiVersion;
    }

    public Profile setDeviceSwitch(boolean deviceSwitch) {
        this.deviceSwitch = deviceSwitch;
        return this;
    }

    public Profile setInternational(String international) {
        this.international = international;
        return this;
    }

    public String getPasswordProxyAuthVersion() {
        return passwordProxyAuthVersion;
    }

    /**
     * Builds "sip:host:port;transport=..." without a user part. The host comes from getSipHost, so
     * a non-empty proxy replaces the server address.
     */
    public String getSipUri() {
        int port = sipPort;

        // With sipPort 5060 and tcpPort -1 the port stays 5060. With tcpPort 5070 it becomes 5070,
        // still using TCP transport.
        if (tcpPort > -1) {
            port = tcpPort;
        }

        String transport = ";transport=tcp";

        // TLS uses the SIP port + 1 unless a TLS port is configured
        if (sipTls) {
            transport = ";transport=tls";
            // TLS ignores tcpPort entirely. sipPort 5060 gives 5061, and a configured tlsPort such
            // as 5081 overrides that sum.
            port = sipPort + 1;

            if (tlsPort > -1) {
                port = tlsPort;
            }
        }

        return "sip:" + getSipHost() + ":" + port + transport;
    }

    public Profile setLicense(String license) {
        this.license = license;
        return this;
    }

    public String getSecret() {
        return secret;
    }

    public Profile setLoggedOut(boolean loggedOut) {
        this.loggedOut = loggedOut;
        return this;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public Profile setMmsEnabled(boolean mmsEnabled) {
        this.mmsEnabled = mmsEnabled;
        return this;
    }

    /**
     * An empty proxy string selects serverAddress. For example, proxy "" and server "pbx.local"
     * give "pbx.local", while proxy "edge.local" gives "edge.local".
     */
    public String getSipHost() {
        return sipProxy.isEmpty() ? serverAddress : sipProxy;
    }

    public Profile setMissedCallCount(int missedCallCount) {
        this.missedCallCount = missedCallCount;
        return this;
    }

    /**
     * Looks only at sipTls and sipPort, not at tcpPort or tlsPort. With tlsPort 5081 this still
     * returns 5061, which differs from the port in getSipUri.
     */
    public int getEffectiveSipPort() {
        return isSipTls() ? sipPort + 1 : sipPort;
    }

    public Profile setMusicOnHoldCommand(String musicOnHoldCommand) {
        this.musicOnHoldCommand = musicOnHoldCommand;
        return this;
    }

    /**
     * Plain concatenation with no separator: tenant code "ab" and extension "101" give "ab101".
     * With an empty tenant code the result is just the extension.
     */
    public String getTenantExtension() {
        return this.tenantCode + this.extension;
    }

    public Profile setName(String name) {
        this.name = name;
        return this;
    }

    public Profile setPbxVersion(String pbxVersion) {
        this.pbxVersion = pbxVersion;
        return this;
    }

    public String getFiledSmsNumber() {
        return filedSmsNumber;
    }

    public Profile setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getSslPort() {
        return sslPort;
    }

    public Profile setPasswordIv(String passwordIv) {
        this.passwordIv = passwordIv;
        return this;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public Profile setPbxCountryPrefix(int pbxCountryPrefix) {
        this.pbxCountryPrefix = pbxCountryPrefix;
        return this;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public Profile setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public int getTlsPort() {
        return tlsPort;
    }

    public Profile setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
        return this;
    }

    public int getUnreadChatMessageCount() {
        return unreadChatMessageCount;
    }

    public Profile setPresenceDesktopStatus(long presenceDesktopStatus) {
        this.presenceDesktopStatus = presenceDesktopStatus;
        return this;
    }

    public int getUnreadSmsMessageCount() {
        return unreadSmsMessageCount;
    }

    public Profile setPresenceMobileStatus(int presenceMobileStatus) {
        this.presenceMobileStatus = presenceMobileStatus;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public Profile setPresenceOnlineStatus(long presenceOnlineStatus) {
        this.presenceOnlineStatus = presenceOnlineStatus;
        return this;
    }

    public int getVoicemailCount() {
        return voicemailCount;
    }

    public Profile setPresenceStatusCode(int presenceStatusCode) {
        this.presenceStatusCode = presenceStatusCode;
        return this;
    }

    public String getVoicemailCommand() {
        return voicemailCommand;
    }

    public Profile setPresenceStatusIcon(int presenceStatusIcon) {
        this.presenceStatusIcon = presenceStatusIcon;
        return this;
    }

    public String getAvatarFileName() {
        return avatarFileName;
    }

    public String getVmTransferCommand() {
        return vmTransferCommand;
    }

    public Profile setPresenceStatusMessage(String presenceStatusMessage) {
        this.presenceStatusMessage = presenceStatusMessage;
        return this;
    }

    public String getAvatarUri() {
        return avatarUri;
    }

    public boolean isDeviceSwitch() {
        return deviceSwitch;
    }

    /** Fax and recording counts for the drawer's badges; the server sends none, so both stay 0. */
    private int faxCount;
    private int recordingCount;

    public int getFaxCount() {
        return faxCount;
    }

    public int getRecordingCount() {
        return recordingCount;
    }

    public Profile setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    public long getRecentsSyncTimestamp() {
        return recentsSyncTimestamp;
    }

    /**
     * Changes the count only in memory; the new value is stored only when saveToPreferences runs.
     */
    public Profile incrementMissedCallCount() {
        ++missedCallCount;
        return this;
    }

    public Profile setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
        return this;
    }

    public String getMonitoringCommand() {
        return monitoringCommand;
    }

    public boolean isCallHistorySyncEnabled() {
        return callHistorySyncEnabled;
    }

    public Profile setPublicKey(String publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    public String getCidListCommand() {
        return cidListCommand;
    }

    public boolean isDisableChat() {
        return disableChat;
    }

    public Profile setPasswordProxyApiVersion(String passwordProxyApiVersion) {
        this.passwordProxyApiVersion = passwordProxyApiVersion;
        return this;
    }

    public long getChatSyncTimestamp() {
        return chatSyncTimestamp;
    }

    public boolean isCompleted() {
        return completed;
    }

    public Profile setPasswordProxyAuthVersion(String passwordProxyAuthVersion) {
        this.passwordProxyAuthVersion = passwordProxyAuthVersion;
        return this;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean isAllowE164() {
        return allowE164;
    }

    public Profile setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public String getDepartments() {
        return departments;
    }

    public boolean isLoggedOut() {
        return loggedOut;
    }

    public Profile setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public boolean isMmsEnabled() {
        return mmsEnabled;
    }

    public Profile setSipPort(int sipPort) {
        this.sipPort = sipPort;
        return this;
    }

    public String getEmailIv() {
        return emailIv;
    }

    public boolean isSmsPermissionsEnabled() {
        return smsPermissionsEnabled;
    }

    public Profile setSipProxy(String sipProxy) {
        this.sipProxy = sipProxy;
        return this;
    }

    public String getExtension() {
        return extension;
    }

    public boolean isSipTls() {
        return sipTls;
    }

    public Profile setSmsPermissionsEnabled(boolean smsPermissionsEnabled) {
        this.smsPermissionsEnabled = smsPermissionsEnabled;
        return this;
    }

    public String getExtensionsPwChecksum() {
        return extensionsPwChecksum;
    }

    /**
     * Clears credentials, counters, commands, SIP options, presence and sync state in memory and
     * marks the profile logged out. It writes nothing to storage, so the caller must call
     * saveToPreferences to persist the result. It keeps email, emailIv, serverAddress, sslPort,
     * sipPort, avatarUri, avatarFileName, departments, phoneNumbers, pbxCountryPrefix, publicKey
     * and privateKey.
     */
    public Profile reset() {
        password = "";
        passwordIv = "";
        countryCode = "";
        phoneNumber = "";
        extension = "";
        secret = "";
        userId = "";

        protocolVersion = "";
        edition = 0;
        completed = false;
        voicemailCount = 0;
        unreadChatMessageCount = 0;
        unreadSmsMessageCount = 0;
        formattedNumber = "";

        sipProxy = "";
        passwordProxyApiVersion = "";
        license = "";
        name = "";
        international = "";
        voicemailCommand = "";
        vmTransferCommand = "";
        cidListCommand = "";
        monitoringCommand = "";
        musicOnHoldCommand = "";
        sipTls = false;
        disableChat = false;
        smsPermissionsEnabled = false;
        filedSmsNumber = "";
        // The tenant code is reloaded from the last stored value rather than blanked, so it
        // survives a reset; until a save happens, a tenant code set only in memory is lost.
        tenantCode = preferences.getString("tenantCode", "");
        // Forced to true because saveToPreferences stores this flag, and the load falls back to
        // true when the flag is missing.
        loggedOut = true;
        // Restores the -1 "not configured" markers so that the URI builders fall back to sipPort
        // again.
        tlsPort = -1;
        tcpPort = -1;
        extensionsPwChecksum = "";
        pbxVersion = "";
        presenceStatusCode = 0;
        presenceStatusMessage = "";
        presenceStatusIcon = 0;
        presenceOnlineStatus = 1;
        presenceMobileStatus = 1;
        presenceDesktopStatus = 0;
        // Clears the statuses only in memory. saveToPreferences does not write the custom-statuses
        // key, so the stored JSON stays in place and the next load brings it back.
        customStatuses = null;
        // The three sync timestamps are zeroed only in memory, while their setters persist at
        // once. The stored values remain until saveToPreferences overwrites them with these zeros.
        chatSyncTimestamp = 0;
        // 50 matches the load default, whereas the field itself starts at 0 before any load.
        fssMaxFileSize = 50;
        voicemailSyncTimestamp = 0;
        passwordProxyAuthVersion = "";
        allowE164 = false;
        deviceSwitch = false;
        callHistorySyncEnabled = false;
        mmsEnabled = false;
        missedCallCount = 0;
        recentsSyncTimestamp = 0;

        return this;
    }

    public Profile setFiledSmsNumber(String filedSmsNumber) {
        this.filedSmsNumber = filedSmsNumber;
        return this;
    }

    public int getFssMaxFileSize() {
        return fssMaxFileSize;
    }

    /**
     * Writes every persisted field in one edit with apply, so the in-memory preferences change at
     * once while the disk write happens in the background. Each key must match the one the load
     * reads, or the value comes back as the load default. The custom statuses and privateKey are
     * not part of this write.
     */
    public void saveToPreferences() {
        preferences.edit()
                .putString("sslPort", sslPort)
                .putString("email", email)
                .putString("email_iv", emailIv)
                .putString("password", password)
                .putString("password_iv", passwordIv)
                .putString("name", name)
                .putString("userId", userId)
                .putString("serverAddress", serverAddress)
                .putString("countryCode", countryCode)
                .putString("phoneNumber", phoneNumber)
                .putString("extension", extension)
                .putString("secret", secret)
                .putString("protocolVersion", protocolVersion)
                .putInt("edition", edition)
                .putBoolean("completed", completed)
                .putBoolean("loggedOut", loggedOut)
                .putString("international", international)
                .putString("cmd_voicemail", voicemailCommand)
                .putString("cmd_vm_transfer", vmTransferCommand)
                .putString("cmd_cidlist", cidListCommand)
                .putString("cmd_monitoring", monitoringCommand)
                .putString("cmd_music_on_hold", musicOnHoldCommand)
                .putString("glocom_sip_proxy", sipProxy)
                .putString("avatarUri", avatarUri)
                .putString("KEY_PW_PROXY_API_VERSION", passwordProxyApiVersion)
                .putString("KEY_LICENSE", license)
                .putBoolean("glocom_disable_chat", disableChat)
                .putBoolean("cmd_get_sms_permissions", smsPermissionsEnabled)
                .putString("filed_sms_number", filedSmsNumber)
                .putInt("voicemailCount", voicemailCount)
                .putInt("unreadChatMessageCount", unreadChatMessageCount)
                .putInt("unreadSmsMessageCount", unreadSmsMessageCount)
                .putString("formattedNumber", formattedNumber)
                .putString("departments", departments)
                .putString("phoneNumbers", serializePhoneNumbers(phoneNumbers))
                .putString("email", email)
                .putString("tenantCode", tenantCode)
                .putInt("missedCallCount", missedCallCount)
                .putString("avatarFileName", avatarFileName)
                .putString("publicKey", publicKey)
                .putBoolean("glocom_sip_tls", sipTls)
                .putInt("KEY_PBX_COUNTRY_PREFIX", pbxCountryPrefix)
                .putInt("sipPort", sipPort)
                .putInt("KEY_TCP_PORT", tcpPort)
                .putInt("KEY_TLS_PORT", tlsPort)
                .putString("KEY_EXTENSIONS_PW_CHECKSUM", extensionsPwChecksum)
                .putString("KEY_PBX_VERSION", pbxVersion)
                .putInt("KEY_PRESENCE_STATUS_CODE", presenceStatusCode)
                .putString("KEY_PRESENCE_STATUS_MESSAGE", presenceStatusMessage)
                .putLong("KEY_PRESENCE_ONLINE_STATUS", presenceOnlineStatus)
                .putLong("KEY_PRESENCE_DESKTOP_STATUS", presenceDesktopStatus)
                .putInt("KEY_PRESENCE_MOBILE_STATUS", presenceMobileStatus)
                .putInt("KEY_PRESENCE_STATUS_ICON", presenceStatusIcon)
                .putLong("KEY_CHAT_SYNC_TIMESTAMP", chatSyncTimestamp)
                .putInt("KEY_FSS_MAX_FILESIZE", fssMaxFileSize)
                .putLong("KEY_VOICEMAIL_SYNC_TIMESTAMP", voicemailSyncTimestamp)
                .putString("KEY_PW_PROXY_AUTH_VERSION", passwordProxyAuthVersion)
                .putBoolean("KEY_ALLOW_E164", allowE164)
                .putBoolean("KEY_GLOCOM_DEVICE_SWITCH", deviceSwitch)
                .putLong("KEY_RECENTS_SYNC_TIMESTAMP", recentsSyncTimestamp)
                .putBoolean("KEY_CALL_HISTORY_ENABLED", callHistorySyncEnabled)
                .putBoolean("KEY_MMS", mmsEnabled)
            .apply();
    }

    /**
     * tcpPort is only used by the URI builders when it is above -1; passing -1 turns the TCP
     * override off.
     */
    public Profile setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
        return this;
    }

    public String getFormattedNumber() {
        return formattedNumber;
    }

    public Profile setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
        return this;
    }

    public String getSipUriWithUser() {
        int port = sipPort;

        if (tcpPort > -1) {
            port = tcpPort;
        }

        String transport = ";transport=tcp";

        // TLS uses the SIP port + 1 unless a TLS port is configured
        if (sipTls) {
            transport = ";transport=tls";
            port = sipPort + 1;

            if (tlsPort > -1) {
                port = tlsPort;
            }
        }

        return "sip:" + getTenantExtension() + "@" + getSipHost() + ":" + port + transport;
    }

    public Profile setSipTls(boolean sipTls) {
        this.sipTls = sipTls;
        return this;
    }

    public String getLicense() {
        return license;
    }

    public Profile setChatSyncTimestamp(long chatSyncTimestamp) {
        this.chatSyncTimestamp = chatSyncTimestamp;

        // Uses commit, which writes synchronously and blocks the calling thread; the voicemail and
        // recents timestamp setters use apply instead.
        this.preferences.edit().putLong("KEY_CHAT_SYNC_TIMESTAMP", chatSyncTimestamp)
            .commit();

        return this;
    }

    public Profile setTlsPort(int tlsPort) {
        this.tlsPort = tlsPort;
        return this;
    }

    public int getMissedCallCount() {
        return missedCallCount;
    }

    public Profile setVoicemailSyncTimestamp(long voicemailSyncTimestamp) {
        this.voicemailSyncTimestamp = voicemailSyncTimestamp;

        // Persisted at once with apply, so the value is in memory immediately while the disk write
        // completes in the background.
        this.preferences.edit().putLong("KEY_VOICEMAIL_SYNC_TIMESTAMP", voicemailSyncTimestamp)
            .apply();

        return this;
    }

    public Profile setUnreadChatMessageCount(int unreadChatMessageCount) {
        this.unreadChatMessageCount = unreadChatMessageCount;
        return this;
    }

    public String getMusicOnHoldCommand() {
        return musicOnHoldCommand;
    }

    public Profile setAvatarFileName(String avatarFileName) {
        this.avatarFileName = avatarFileName;
        return this;
    }

    public Profile setUnreadSmsMessageCount(int unreadSmsMessageCount) {
        this.unreadSmsMessageCount = unreadSmsMessageCount;
        return this;
    }

    /**
     * setName accepts null, so this turns null into an empty string for callers.
     */
    public String getName() {
        if (name == null) {
            return "";
        }

        return name;
    }

    public Profile setCallHistorySyncEnabled(boolean callHistorySyncEnabled) {
        this.callHistorySyncEnabled = callHistorySyncEnabled;
        return this;
    }

    public Profile setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getPbxVersion() {
        return pbxVersion;
    }

    public Profile setRecentsSyncTimestamp(long recentsSyncTimestamp) {
        this.recentsSyncTimestamp = recentsSyncTimestamp;

        // Uses apply like the voicemail timestamp, so the value survives a restart even if
        // saveToPreferences is never called.
        this.preferences.edit().putLong("KEY_RECENTS_SYNC_TIMESTAMP", recentsSyncTimestamp)
            .apply();

        return this;
    }

    public Profile setVoicemailCount(int voicemailCount) {
        this.voicemailCount = voicemailCount;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Profile setMonitoringCommand(String monitoringCommand) {
        this.monitoringCommand = monitoringCommand;
        return this;
    }

    public Profile setVoicemailCommand(String voicemailCommand) {
        this.voicemailCommand = voicemailCommand;
        return this;
    }

    public String getPasswordIv() {
        return passwordIv;
    }

    public Profile setCidListCommand(String cidListCommand) {
        this.cidListCommand = cidListCommand;
        return this;
    }

    public Profile setVmTransferCommand(String vmTransferCommand) {
        this.vmTransferCommand = vmTransferCommand;
        return this;
    }

    public Profile setDisableChat(boolean disableChat) {
        this.disableChat = disableChat;
        return this;
    }

    public int getPbxCountryPrefix() {
        return pbxCountryPrefix;
    }

    public Profile setCompleted(boolean completed) {
        this.completed = completed;
        return this;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Profile setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    /**
     * Reads every value from the "profile" field, not from the argument. Each missing key yields
     * the stated default, or the field's current value where the field itself is passed as the
     * default.
     */
    private void loadProfileFromPreferences(SharedPreferences defaultPreferences) {
        // Passing the field as the default keeps "443" when no port has been stored.
        sslPort = preferences.getString("sslPort", sslPort);
        email = preferences.getString("email", "");
        emailIv = preferences.getString("email_iv", "");
        password = preferences.getString("password", "");
        passwordIv = preferences.getString("password_iv", "");
        serverAddress = preferences.getString("serverAddress", "");
        countryCode = preferences.getString("countryCode", "");
        phoneNumber = preferences.getString("phoneNumber", "");
        extension = preferences.getString("extension", "");
        secret = preferences.getString("secret", "");
        protocolVersion = preferences.getString("protocolVersion", "");
        edition = preferences.getInt("edition", 0);
        completed = preferences.getBoolean("completed", false);
        voicemailCount = preferences.getInt("voicemailCount", 0);
        unreadChatMessageCount = preferences.getInt("unreadChatMessageCount", 0);
        unreadSmsMessageCount = preferences.getInt("unreadSmsMessageCount", 0);
        formattedNumber = preferences.getString("formattedNumber", "");

        avatarUri = preferences.getString("avatarUri", avatarUri);
        // This read is overwritten further down by the "glocom_sip_proxy" read, which is also the
        // key saveToPreferences writes.
        sipProxy = preferences.getString("sipProxy", "");
        passwordProxyApiVersion = preferences.getString("KEY_PW_PROXY_API_VERSION", "");
        license = preferences.getString("KEY_LICENSE", "");

        // 5060 is used when no SIP port was ever stored; the TLS derivation then gives 5061.
        sipPort = preferences.getInt("sipPort", 5060);
        name = preferences.getString("name", "");
        userId = preferences.getString("userId", "");
        departments = preferences.getString("departments", departments);

        international = preferences.getString("international", international);
        voicemailCommand = preferences.getString("cmd_voicemail", voicemailCommand);
        cidListCommand = preferences.getString("cmd_cidlist", cidListCommand);
        monitoringCommand = preferences.getString("cmd_monitoring", monitoringCommand);
        musicOnHoldCommand = preferences.getString("cmd_music_on_hold", musicOnHoldCommand);
        sipTls = preferences.getBoolean("glocom_sip_tls", false);
        vmTransferCommand = preferences.getString("cmd_vm_transfer", vmTransferCommand);
        disableChat = preferences.getBoolean("glocom_disable_chat", disableChat);
        smsPermissionsEnabled = preferences.getBoolean("cmd_get_sms_permissions", smsPermissionsEnabled);
        filedSmsNumber = preferences.getString("filed_sms_number", "");
        // A missing flag counts as logged out, so a freshly installed app starts in the logged-out
        // state.
        loggedOut = preferences.getBoolean("loggedOut", true);

        tenantCode = preferences.getString("tenantCode", "");
        missedCallCount = preferences.getInt("missedCallCount", missedCallCount);
        // A missing key passes null, which parsePhoneNumbers turns into an empty list.
        phoneNumbers = parsePhoneNumbers(preferences.getString("phoneNumbers", null));
        avatarFileName = preferences.getString("avatarFileName", "");
        publicKey = preferences.getString("publicKey", "");

        // This second read of the proxy value takes precedence because it comes later.
        sipProxy = preferences.getString("glocom_sip_proxy", "");
        pbxCountryPrefix = preferences.getInt("KEY_PBX_COUNTRY_PREFIX", 0);
        tcpPort = preferences.getInt("KEY_TCP_PORT", -1);
        tlsPort = preferences.getInt("KEY_TLS_PORT", -1);
        pbxVersion = preferences.getString("KEY_PBX_VERSION", "");
        extensionsPwChecksum = preferences.getString("KEY_EXTENSIONS_PW_CHECKSUM", "");
        passwordProxyAuthVersion = preferences.getString("KEY_PW_PROXY_AUTH_VERSION", "");

        presenceStatusCode = preferences.getInt("KEY_PRESENCE_STATUS_CODE", 0);
        presenceStatusMessage = preferences.getString("KEY_PRESENCE_STATUS_MESSAGE", "");
        presenceOnlineStatus = preferences.getLong("KEY_PRESENCE_ONLINE_STATUS", 1);
        presenceDesktopStatus = preferences.getLong("KEY_PRESENCE_DESKTOP_STATUS", 0);
        presenceMobileStatus = preferences.getInt("KEY_PRESENCE_MOBILE_STATUS", 1);
        presenceStatusIcon = preferences.getInt("KEY_PRESENCE_STATUS_ICON", 0);

        String customStatusesJSON = preferences.getString("KEY_PRESENCE_CUSTOM_STATUSES", null);
        // The field stays null when nothing is stored. When the key exists, Gson builds a list of
        // ExtensionPresenceCustomStatus from the JSON that setCustomStatuses wrote.
        if (customStatusesJSON != null) {
            customStatuses = App.getInstance().gson.fromJson(customStatusesJSON, new TypeToken<List<ExtensionPresenceCustomStatus>>(){}.getType());
        }

        chatSyncTimestamp = preferences.getLong("KEY_CHAT_SYNC_TIMESTAMP", 0);
        // 50 is the fallback, matching the value reset assigns.
        fssMaxFileSize = preferences.getInt("KEY_FSS_MAX_FILESIZE", 50);
        voicemailSyncTimestamp = preferences.getLong("KEY_VOICEMAIL_SYNC_TIMESTAMP", 0);
        recentsSyncTimestamp = preferences.getLong("KEY_RECENTS_SYNC_TIMESTAMP", 0);
        allowE164 = preferences.getBoolean("KEY_ALLOW_E164", false);
        deviceSwitch = preferences.getBoolean("KEY_GLOCOM_DEVICE_SWITCH", false);
        callHistorySyncEnabled = preferences.getBoolean("KEY_CALL_HISTORY_ENABLED", false);
        mmsEnabled = preferences.getBoolean("KEY_MMS", false);
    }

    /**
     * Writes each entry as an object with "label" and "number" keys, the same keys
     * parsePhoneNumbers reads. An empty list gives "[]".
     */
    private String serializePhoneNumbers(List<PhoneNumber> phoneNumbers) {
        JsonArray array = new JsonArray();

        for (PhoneNumber phoneNumber : phoneNumbers) {
            JsonObject object = new JsonObject();
            object.addProperty("label", phoneNumber.label);
            object.addProperty("number", phoneNumber.phoneNumber);
            array.add(object);
        }

        return array.toString();
    }

    /**
     * Returns a new list on each call. Null input gives an empty list, and "[]" also gives an
     * empty list.
     */
    private List<PhoneNumber> parsePhoneNumbers(String json) {
        List<PhoneNumber> numbers = new ArrayList<>();

        if (json == null) {
            return numbers;
        }

        JsonArray array = App.getInstance().gson.fromJson(json, JsonArray.class);

        // Every element must be an object holding both keys. A missing key makes get return null,
        // and the getAsString call on it then throws, which aborts the whole load.
        for (JsonElement entry : array) {
            numbers.add(new PhoneNumber(
                    entry.getAsJsonObject().get("label").getAsString(),
                    entry.getAsJsonObject().get("number").getAsString()
            ));
        }

        return numbers;
    }

    public static class Editions {
    }
}
