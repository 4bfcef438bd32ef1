/*
 * Works out what to show for a call party: a name, a number, an image source and a type code. The
 * CallInfo constructor layers its sources in order, with later steps overriding earlier ones: SIP
 * remote info, then the tracked call's connected name and number or a contact lookup, then the
 * extension map, then conference records. The name-and-number constructor tries a contact lookup
 * and then the extension map. Both constructors end by filling an empty name or number from the
 * other and turning nulls into empty strings, so getDisplayName and getNumber never return null.
 */
package com.zenvavan.glocomgo.models;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.Objects;

import org.pjsip.call.CallInfo;

public class CallerDisplay {

    private String displayName;
    private Object displayNumber; // image source: extension avatar, conference drawable or lookup result
    /**
     * The number that is shown, returned by getNumber; it is never null after construction.
     */
    private String displayNumber2;
    private int displayType = 1; // 0: extension, 1: other, 2: conference, 3: dynamic conference

    public CallerDisplay(CallInfo call) {
        Extension extension = null;
        // When no tracked call matches the SIP call id, callEx is null and the steps below use
        // remote info alone.
        Call callEx = App.getInstance().pwNotifier.findCallBySipId(call.getCallId());

        // These are only starting values taken from remote info; the matches below overwrite them.
        displayNumber2 = AppUtils.extractSipUser(call.getRemoteInfo());
        displayName = AppUtils.extractQuoted(call.getRemoteInfo());

        if (callEx != null) {
            displayNumber2 = callEx.getConnectedNumber();
            // The connected name is used only when it is non-empty and differs from the connected
            // number. Otherwise a contact lookup on the connected number may supply the name and
            // the image.
            if (!TextUtils.isEmpty(callEx.getConnectedName()) && !Objects.equals(displayNumber2, callEx.getConnectedName())) {
                displayName = callEx.getConnectedName();
            } else if (!TextUtils.isEmpty(callEx.getConnectedNumber())) {
                Pair<String, String> ext = AppUtils.lookupContactInfo(callEx.getConnectedNumber());
                if (!TextUtils.isEmpty(ext.first)) {
                    displayName = ext.first;
                }
                if (ext.second != null) {
                    displayNumber = ext.second;
                }
            }

            if (!TextUtils.isEmpty(callEx.getConnectedNumber())) {
                extension = App.getInstance().extensions.get(callEx.getConnectedNumber());
            }

        }

        // Falls back to the extension keyed by the normalized remote info when there is no tracked
        // call or its connected number found none.
        if (extension == null) {
            extension = App.getInstance().extensions.get(AppUtils.normalizeNumber(call.getRemoteInfo()));
        }

        // An extension counts only for a non-conference call. It then sets type 0, the extension
        // number and the avatar URL, and keeps any name already found.
        if ((extension != null) && ((callEx == null) || !callEx.isConference())) {
            if (TextUtils.isEmpty(displayName)) {
                displayName = extension.getName();
            }
            displayNumber2 = extension.getExtension();
            displayNumber = AppUtils.getAvatarGlideUrl(extension.getAvatar());
            displayType = 0;
        } else {
            // A conference is looked up by the normalized remote info first, then by the tracked
            // call's conference id.
            Conference conf = App.getInstance().pwEventRouter.findConferenceByConferenceId(AppUtils.normalizeNumber(call.getRemoteInfo()));

            if ((conf == null) && (callEx != null) && callEx.isConference() && (callEx.getConferenceId() != null)) {
                conf =  App.getInstance().pwEventRouter.findConferenceByConferenceId(callEx.getConferenceId());
            }

            if (conf != null) {
                if (conf.getName() != null) {
                    displayName = conf.getName();
                }
                displayNumber2 = conf.getNumber();
                displayNumber = R.drawable.sht_ic_conf;
                // A getDynamicConf value of 1 gives type 3; any other value gives type 2.
                if (conf.getDynamicConf() == 1) {
                    displayType = 3;
                } else {
                    displayType = 2;
                }
            } else if (call.getRemoteInfo().toLowerCase().contains("conference")) {
                Context context = App.getInstance().getBaseContext();
                if (context != null) {
                    displayName = context.getString(R.string.dynamic_conference);
                }
                displayNumber = R.drawable.sht_ic_conf;
                displayType = 3;
            }
        }

        // A name that is still missing, or that equals the number, triggers a caller-info lookup
        // on the remote info, which can replace the name and the image.
        if ((TextUtils.isEmpty(displayName) || Objects.equals(displayName, displayNumber2)) && (call != null) && (call.getRemoteInfo() != null)) {
            Pair<String, Object> ext = AppUtils.getCallerInfo(call.getRemoteInfo());
            if (!TextUtils.isEmpty(ext.first)) {
                displayName = ext.first;
            }
            if (ext.second != null) {
                displayNumber = ext.second;
            }
        }

        // These two steps fill each empty field from the other: with name "Front Desk" and no
        // number, both become "Front Desk".
        if (TextUtils.isEmpty(displayNumber2) && !TextUtils.isEmpty(displayName)) {
            displayNumber2 = displayName ;
        }

        if (TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(displayNumber2)) {
            displayName = displayNumber2;
        }

        if (displayNumber2 == null) {
            displayNumber2 = "";
        }
        if (displayName == null) {
            displayName = "";
        }
    }

    /**
     * The contact lookup runs first and may replace the name and the image. The extension map is
     * checked only when no image was found. Its name is used only when the name argument was
     * empty, so it can replace a name from the contact lookup. The type stays 1 unless an
     * extension matches.
     */
    public CallerDisplay(String name, String callerId) {
        displayName = name;
        displayNumber2 = callerId;

        Pair<String, String> ext = AppUtils.lookupContactInfo(callerId);
        if (!TextUtils.isEmpty(ext.first)) {
            displayName = ext.first;
        }
        if (ext.second != null) {
            displayNumber = ext.second;
        }

        if (displayNumber == null) {
            Extension extension = App.getInstance().extensions.get(callerId);
            if (extension != null) {
                displayNumber = AppUtils.getAvatarGlideUrl(extension.getAvatar());
                if (TextUtils.isEmpty(name)) {
                    displayName = extension.getName();
                }
                displayType = 0;
            }
        }

        // A name still empty after the contact and extension lookups falls back to callerId.
        if (TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(callerId)) {
            displayName = callerId;
        }

        if (displayNumber2 == null) {
            displayNumber2 = "";
        }

        if (displayName == null) {
            displayName = "";
        }

    }

    public Object getDisplayNumber() {
        return displayNumber;
    }

    public int getDisplayType() {
        return displayType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getNumber() { return displayNumber2; }
}
