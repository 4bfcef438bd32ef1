/*
 * Holds one extension's presence as decoded by Gson from short JSON keys, and turns it into
 * display text and color resource ids. The onlineStatus field does double duty: getStatusText
 * shows getDisplayStatus when it is 1, getLastSeenText reports never connected when it is 0, and
 * any other value is read as a last-seen time in Unix seconds. Status code, desktop status and
 * status icon together choose both the color and the label, with one combined case taking priority
 * over the plain code switch. Text comes from the App singleton's resources, except in
 * getDeviceSummary, which uses the Context passed in.
 */
package com.zenvavan.glocomgo.pw.model;

import android.content.Context;

import com.zenvavan.glocomgo.App;
import com.telcoswitch.callswitchcommunicator6.R;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public class ExtensionPresence {

    @SerializedName("ex")
    private String extension;

    @SerializedName("sc")
    private int statusCode;

    @SerializedName("sm")
    private String statusMessage;

    /**
     * Read either as a state flag (0 or 1) or as a timestamp in seconds; see getStatusText and
     * getLastSeenText.
     */
    @SerializedName("os")
    private long onlineStatus;

    /**
     * Treated as present when above 0 and as part of the away case when above 1, while mobile and
     * web count only when exactly 1.
     */
    @SerializedName("ds")
    private long desktopStatus;

    @SerializedName("ms")
    private int mobileStatus;

    @SerializedName("ws")
    private int webStatus;

    @SerializedName("si")
    private int statusIcon;

    public long getDesktopStatus() {
        return desktopStatus;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Wraps a relative phrase in the presence_last_seen_ template, choosing the wording by how far
     * onlineStatus lies from now; if anything in the formatting throws, the result is an empty
     * string.
     */
    public String getLastSeenText() {

        if (onlineStatus == 0) {
            return App.getInstance().getString(R.string.presence_last_seen_,
                    App.getInstance().getString(R.string.presence_status_never_connected));
        }

        try {
            String customLastSeen;
            // Now and today's day of month are read before cal is moved to the last-seen instant,
            // so one Calendar serves both.
            Calendar cal = Calendar.getInstance();
            long currentMillis = cal.getTimeInMillis();
            int currentDay = cal.get(Calendar.DAY_OF_MONTH);
            // Seconds to milliseconds; the long literal keeps the product in long arithmetic.
            cal.setTimeInMillis(onlineStatus * 1000L);

            cal.setTimeZone(TimeZone.getDefault());

            long lastSeenMillis = cal.getTimeInMillis();
            Date lastSeenDate = cal.getTime();
            int lastSeenDay = cal.get(Calendar.DAY_OF_MONTH);
            // abs makes a future timestamp measure the same as one equally far in the past.
            long diffMillis = Math.abs(currentMillis - lastSeenMillis);
            // For a gap of 26 h 10 min this gives diffDays 1, diffHours 2 and diffMinutes 1570 mod
            // 1440 = 130, but diffMinutes is only used when the gap is under an hour.
            long diffDays = diffMillis / (24 * 60 * 60 * 1000);
            long diffHours = diffMillis / (60 * 60 * 1000) % 24;
            long diffMinutes = diffMillis / (60 * 1000) % (24 * 60);

            // Branches go from coarsest to finest: 3 days gives the MMM dd date, 24 to 47 hours
            // gives yesterday at HH:mm, 90 minutes gives today or yesterday at HH:mm, 30 minutes
            // gives the n-minutes phrase and under 60 seconds the less-than-a-minute phrase.
            if (diffDays >= 360) {
                customLastSeen = App.getInstance().getString(R.string.presence_last_seen_a_long_time_ago);
            } else if (diffDays >= 2) {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
                sdf.setTimeZone(TimeZone.getTimeZone(cal.getTimeZone().getID()));
                customLastSeen = App.getInstance().getString(R.string.presence_last_seen_on, sdf.format(lastSeenDate));

            } else if (diffDays == 1) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone(cal.getTimeZone().getID()));
                customLastSeen = App.getInstance().getString(R.string.presence_last_seen_yesterday_at, sdf.format(lastSeenDate));
            } else if (diffHours > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone(cal.getTimeZone().getID()));
                // A gap under a day that crosses midnight, such as 23:30 to 01:00, changes the day
                // of month and is labelled yesterday.
                if (currentDay == lastSeenDay) {
                    customLastSeen = App.getInstance().getString(R.string.presence_last_seen_today_at, sdf.format(lastSeenDate));
                } else {
                    customLastSeen = App.getInstance().getString(R.string.presence_last_seen_yesterday_at, sdf.format(lastSeenDate));
                }
            } else if (diffMinutes > 0) {
                customLastSeen = App.getInstance().getString(R.string.presence_last_seen_n_minutes_ago, diffMinutes);
            } else {
                customLastSeen = App.getInstance().getString(R.string.presence_last_seen_less_than_a_min);
            }
            return App.getInstance().getString(R.string.presence_last_seen_, customLastSeen);

        } catch (Exception e) {

        }
        return "";

    }

    public int getMobileStatus() {
        return mobileStatus;
    }

    public long getOnlineStatus() {
        return onlineStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExtensionPresence that = (ExtensionPresence) o;
        return statusCode == that.statusCode &&
                onlineStatus == that.onlineStatus &&
                desktopStatus == that.desktopStatus &&
                mobileStatus == that.mobileStatus &&
                webStatus == that.webStatus &&
                statusIcon == that.statusIcon &&
                Objects.equals(extension, that.extension) &&
                Objects.equals(statusMessage, that.statusMessage);
    }

    /**
     * Maps a bare code to a color without the combined away case that getStatusColor checks; 1 and
     * 2 share busy, and 0 or any unknown code gives available.
     */
    public static int getStatusColorFor(int statusCode) {
        switch (statusCode) {
            case 1:
                return R.color.presence_busy;
            case 2:
                return R.color.presence_busy;
            case 3:
                return R.color.presence_away;
            case 0:
            default:
                return R.color.presence_available;
        }
    }

    public int getStatusColor() {
        // This combination yields away whatever the switch below would give, matching the case
        // where getDisplayStatus returns afk_desktop.
        if (statusCode == 0 && desktopStatus > 1 && statusIcon == 3) {
            return R.color.presence_away;
        }

        switch (statusCode) {
            case 1:
                return R.color.presence_busy;
            case 2:
                return R.color.presence_busy;
            case 3:
                return R.color.presence_away;
            case 0:
            default:
                return R.color.presence_available;
        }
    }

    /**
     * Tests the three-device case first, then pairs, then single devices, so mobile 1, web 1 and
     * desktop 0 gives presence_mobile_and_web; with nothing present it returns an empty string.
     */
    public String getDeviceSummary(Context context) {
        String deviceSummaryText = "";
        if (getMobileStatus() == 1 &&
                getDesktopStatus() > 0 &&
                getWebStatus() == 1) {
            deviceSummaryText = context.getString(R.string.presence_desktop_mobile_and_web);
        } else if (getMobileStatus() == 1 &&
                getDesktopStatus() > 0) {
            deviceSummaryText = context.getString(R.string.presence_desktop_and_mobile);
        } else if (getWebStatus() == 1 &&
                getDesktopStatus() > 0) {
            deviceSummaryText = context.getString(R.string.presence_desktop_and_web);
        } else if (getWebStatus() == 1 &&
                getMobileStatus() == 1) {
            deviceSummaryText = context.getString(R.string.presence_mobile_and_web);
        } else if (getMobileStatus() == 1) {
            deviceSummaryText = context.getString(R.string.presence_mobile);
        } else if (getWebStatus() == 1) {
            deviceSummaryText = context.getString(R.string.presence_web);
        } else if (getDesktopStatus() > 0) {
            deviceSummaryText = context.getString(R.string.presence_desktop);
        }
        return deviceSummaryText;
    }

    public String getStatusText() {
        if (onlineStatus == 1) {
            return getDisplayStatus();
        }
        return getLastSeenText();
    }

    @Override
    public int hashCode() {
        // Hashes every field except webStatus; objects that are equal still hash alike because the
        // hash uses a subset of the fields equals compares.
        return Objects.hash(extension, statusCode, statusMessage, onlineStatus, desktopStatus, mobileStatus, statusIcon);
    }

    /**
     * A non-empty custom message takes priority over everything else; then comes the combined away
     * case; then the code switch, where code 2 gets its own dnd label although it shares the busy
     * color with code 1.
     */
    public String getDisplayStatus() {

        if (statusMessage != null && !statusMessage.isEmpty()) {
            return statusMessage;
        }

        if (statusCode == 0 && desktopStatus > 1 && statusIcon == 3) {
            return App.getInstance().getString(R.string.afk_desktop);
        }

        int textId;
        switch (statusCode) {
            case 1:
                textId = R.string.presence_busy;
                break;
            case 2:
                textId = R.string.presence_dnd;
                break;
            case 3:
                textId = R.string.presence_away;
                break;
            case 0:
            default:
                textId = R.string.presence_available;
                break;
        }
        return App.getInstance().getString(textId);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getStatusIcon() {
        return statusIcon;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getWebStatus() {
        return webStatus;
    }

    @Override
    public String toString() {
        return "ExtensionPresence{" +
                "extension='" + extension + '\'' +
                ", statusCode=" + statusCode +
                ", statusMessage='" + statusMessage + '\'' +
                ", onlineStatus=" + onlineStatus +
                ", desktopStatus=" + desktopStatus +
                ", mobileStatus=" + mobileStatus +
                ", webStatus=" + webStatus +
                ", statusIcon=" + statusIcon +
                '}';
    }

    /**
     * Label counterpart of getStatusColorFor; here code 2 maps to the busy label, while
     * getDisplayStatus gives it presence_dnd.
     */
    public static int getStatusLabelFor(int statusCode) {
        switch (statusCode) {
            case 1:
                return R.string.presence_busy;
            case 2:
                return R.string.presence_busy;
            case 3:
                return R.string.presence_away;
            case 0:
            default:
                return R.string.presence_available;
        }
    }
}
