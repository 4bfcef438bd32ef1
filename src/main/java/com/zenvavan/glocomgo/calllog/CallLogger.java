/*
 * Turns a call into a Recent row and inserts it into the local Room database on the disk-IO
 * executor. Both entry points build a CallerDisplay for the name, number, type and image key, and
 * stamp the current time. The insert is skipped when call history sync is enabled in the profile.
 * logActiveCall strips a tenant-extension and caller-id prefix from the number. logCallByNumber
 * skips the voicemail command and takes the type from the extension map.
 */
package com.zenvavan.glocomgo.calllog;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.models.CallerDisplay;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.roomdb.Recent;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.Objects;

import org.pjsip.call.CallInfo;

public class CallLogger {

    private static final String logTag = "c";

    private static CallLogger instance;

    private CallLogger() {
    }

    /**
     * Creates the single instance on the first call; every later call returns that same object.
     */
    public static CallLogger getInstance() {
        if (instance == null) {
            instance = new CallLogger();
        }
        return instance;
    }

    /**
     * The type argument is stored unchanged as the Recent's call type, and the duration is the
     * call's connect duration.
     */
    public void logActiveCall(CallInfo call, int type) {
        CallerDisplay display = new CallerDisplay(call);
        String cnam = display.getDisplayName();
        String cnum = stripPrefix(display);
        int exten = display.getDisplayType();
        String iconName = extractIconKey(display);

        long time = System.currentTimeMillis();
        long duration = call.getConnectDuration();
        Recent recent;
        // When the name equals the number, the name is blanked so the row does not show the same
        // text twice; Objects.equals also counts two nulls as equal.
        if (Objects.equals(cnam, cnum)) {
            cnam = "";
            recent = new Recent(cnam, cnum, exten, iconName, time, type, duration);
        } else {
            recent = new Recent(cnam, cnum, exten, iconName, time, type, duration);
        }

        // The row is written only while history sync is off, and the write runs on the disk-IO
        // executor rather than the calling thread.
        if (!App.getInstance().profile.isCallHistorySyncEnabled()) {
            App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> App.getInstance().roomDb.getRecentDao().insert(recent));
        }
    }

    /**
     * A String display number is used as is, and an Integer (such as the conference drawable id
     * set by CallerDisplay) becomes its decimal text. Any other type, including null, gives null.
     */
    private String extractIconKey(CallerDisplay display) {
        String iconName = null;
        if (display.getDisplayNumber() instanceof String) {
            iconName = (String) display.getDisplayNumber();
        } else if (display.getDisplayNumber() instanceof Integer) {
            iconName = display.getDisplayNumber().toString();
        }
        return iconName;
    }

    // Removes the "<feature code>*<caller id number>*" prefix from the number
    private String stripPrefix(CallerDisplay display) {
        String prefix = App.getInstance().preferences.getString("CALLER_ID_NUMBER", "");
        String cnum = display.getNumber();
        // getNumber never returns null, so startsWith cannot fail on it. Example: with tenant
        // extension 100 and preference 55, "100*55*2001" becomes "2001". replace removes every
        // occurrence of the prefix, not only the leading one.
        if (cnum.startsWith(App.getInstance().profile.getTenantExtension() + "*" + prefix + "*")) {
            cnum = cnum.replace(App.getInstance().profile.getTenantExtension() + "*" + prefix + "*", "");
        }
        return cnum;
    }

    /**
     * Call type is fixed at 1. phoneNumber must be non-null because equals is called on it.
     */
    public void logCallByNumber(String phoneNumber, String caller, long duration) {

       if (phoneNumber.equals(App.getInstance().profile.getVoicemailCommand())) {
           Logger.d(logTag, "voicemailNumber, not logging");
           return;
       }

        CallerDisplay display = new CallerDisplay(caller, phoneNumber);
        String cnam = display.getDisplayName();
        String cnum = display.getNumber();
        // The type is 0 when the number without the tenant code is an extension, else 1. Every
        // occurrence of the code is removed.
        int exten = ((Extension)App.getInstance().extensions.get(phoneNumber.replace(App.getInstance().profile.getTenantCode(), ""))) != null ? 0 : 1;
        String iconName = extractIconKey(display);

        long time = System.currentTimeMillis();
        Recent recent = new Recent(cnam, cnum, exten, iconName, time, 1, duration);
        if (!App.getInstance().profile.isCallHistorySyncEnabled()) {
            App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> App.getInstance().roomDb.getRecentDao().insert(recent));
        }
    }
}
