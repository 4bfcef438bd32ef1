/*
 * Call-log entry that is either read from an API response with Gson or built locally, then shown
 * in lists. normalize() turns the raw serverDirection and serverType into the transient direction
 * and type that the display helpers read. It also scales the timestamp by 1000 and fills name and
 * avatar from known extensions, contacts or app strings. The day helpers compare timestamps as
 * dd/MM/yyyy strings in the default time zone, and isDuplicateOf() uses them to decide which
 * entries share a group.
 */
package com.zenvavan.glocomgo.roomdb;

import android.content.Context;
import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.contacts.Contact;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.telcoswitch.callswitchcommunicator6.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class Recent {

    // This is the DB id
    private transient long rowId;
    // This is the id that comes from the API response
    @com.google.gson.annotations.SerializedName("id")
    private String uuid;

    @com.google.gson.annotations.SerializedName("remoteNumber")
    private String number;

    @com.google.gson.annotations.SerializedName("remoteName")
    private String name;

    @com.google.gson.annotations.SerializedName("duration")
    private long duration = 0;

    @com.google.gson.annotations.SerializedName("timestamp")
    private long timestamp;

    /**
     * -1 is the default when the response has no direction; normalize() then leaves direction
     * alone.
     */
    @com.google.gson.annotations.SerializedName("direction")
    private int serverDirection = -1;

    @com.google.gson.annotations.SerializedName("type")
    private int serverType = -1;

    /**
     * transient, so Gson neither reads nor writes it; it is set only by normalize(), the setter or
     * the full constructor.
     */
    private transient int direction;

    private transient int type;

    private String avatar;

    /**
     * Shared by consecutive entries that RecentDao treats as duplicates, and assigned there before
     * insert.
     */
    private String groupCriteria;

    public Recent() {
    }

    /**
     * Changes the given object in place and must run only once per parsed object, because each
     * call multiplies timestamp by 1000 again. Example: a timestamp of 1000 becomes 1000000, which
     * the date helpers read as milliseconds.
     */
    public static void normalize(Recent recent){

        recent.timestamp = recent.timestamp * 1000;

        // Maps server direction 0 to 0, 1 to 2 and 2 to 1; any other value leaves direction
        // unchanged. Example: serverDirection 1 gives direction 2, which getIconRes() shows as
        // ic_missed_call.
        if(recent.serverDirection != -1){
            if(recent.serverDirection == 0){
                recent.direction = 0;
            }else if(recent.serverDirection == 1){
                recent.direction = 2;
            }else if(recent.serverDirection == 2){
                recent.direction = 1;
            }
        }

        if(recent.serverType != -1){
            if(recent.serverType == 0){
                // A number found in the extensions map gives type 0 and the extension's avatar;
                // otherwise the type is 1 and a contact lookup supplies name and avatar.
                Extension ex = App.getInstance().extensions.get(recent.number);
                if(ex != null){
                    recent.type = 0;
                    recent.avatar = ex.getAvatar();
                }else{
                    recent.type = 1;
                    Contact contact = AppUtils.findContact(recent.number);
                    if(contact != null) {
                        recent.name = contact.getName();
                        recent.avatar = contact.getAvatar();
                    } else {
                        // With no contact found, a number starting with * that equals the
                        // profile's music-on-hold or voicemail command gets its name from
                        // resources. Any other number keeps the name from the server.
                        if ((recent.number != null) && (recent.number.startsWith("*"))) {
                            if(recent.number.equals(App.getInstance().profile.getMusicOnHoldCommand())) {
                                recent.name = App.getInstance().getBaseContext().getString(R.string.music_on_hold);
                            } else if (recent.number.equals(App.getInstance().profile.getVoicemailCommand())) {
                                recent.name = App.getInstance().getBaseContext().getString(R.string.voicemail);
                            }
                        }
                    }
                }
            }else if(recent.serverType == 1){
                recent.type = 2;
            }else if(recent.serverType == 2){
                // serverType 2 gives type 3, the value isConference() tests, and replaces the name
                // with the conference string.
                recent.type = 3;
                recent.name = App.getInstance().getBaseContext().getString(R.string.dynamic_conference);
            }
        }

    }

    public void setType(int type) {
        this.type = type;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    /**
     * Requires the same direction, equal numbers (two nulls count as equal) and the same calendar
     * day; a null last is never a duplicate.
     */
    public boolean isDuplicateOf(Recent last) {
        if (last == null) return false;
        return this.getDirection() == last.getDirection()
                && Objects.equals(this.getNumber(), last.getNumber())
                && this.isSameDayAs(last);
    }
    public String getAvatar() {
        return avatar;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public int getDirection() {
        return direction;
    }
    /**
     * -1 means there is no icon for directions other than 0, 1 and 2.
     */
    public int getIconRes() {
        int res = -1;
        if (direction == 0) {
            res = R.drawable.ic_incoming_call;
        } else if (direction == 1) {
            res = R.drawable.ic_outgoing_call;
        } else if (direction == 2) {
            res = R.drawable.ic_missed_call;
        }
        return res;
    }
    /**
     * Returns an empty string for a null context or an unknown direction.
     */
    public String getDirectionText(Context context) {
        String text = "";
        if (context == null) return text;
        if (direction == 0) {
            text = context.getString(R.string.incoming_call_recent_info);
        } else if (direction == 1) {
            text = context.getString(R.string.outgoing_call_recent_info);
        } else if (direction == 2) {
            text = context.getString(R.string.missed_call_recent_info);
        }
        return text;
    }

    public long getDuration() {
        return duration;
    }

    public String getGroupCriteria() {
        return groupCriteria;
    }

    public long getRowId() {
        return rowId;
    }

    public String getName() {
        return name;
    }
    public String getNumber() {
        return number;
    }
    public String getDateLabel(Context context){
        long today = System.currentTimeMillis();
        // Yesterday is taken as exactly 24 hours before now and then compared by calendar day.
        // Older entries get the English month name, day and year.
        long yesterday = today - 24 * 60 * 60 * 1000;
        String label;
        if(isSameDay(today)){
            label = context.getString(R.string.today);
        }else if(isSameDay(yesterday)){
            label = context.getString(R.string.yesterday);
        }else{
            Date date = new Date(this.timestamp);
            label = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH).format(date);
        }
        return label;
    }
    public int getType() {
        return type;
    }
    public String getUuid() {
        return uuid;
    }
    /**
     * Allows only digits, #, + and *. So "+123#" passes, while a string containing a letter or a
     * space fails, as do null and empty strings.
     */
    public boolean isPhoneNumber() {
        if(TextUtils.isEmpty(number)) {
            return false;
        }else if(number.matches("^[0-9#\\+\\*]+$")) {
            return true;
        }else{
            return false;
        }
    }

    public boolean isConference() {
        return type == 3;
    }
    public boolean isSameDay(long time){
        // Creates a new formatter on each call; it uses the default time zone, so day boundaries
        // follow the device setting.
        SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Date recentDate = new Date(this.timestamp);
        Date compareDate = new Date(time);

        String date1 = sd.format(recentDate);
        String date2 = sd.format(compareDate);

        return Objects.equals(date1, date2);
    }
    /**
     * Same check as isSameDay(), but against another entry's timestamp.
     */
    public boolean isSameDayAs(Recent thisRecent){
        SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Date recentDate = new Date(this.timestamp);
        Date compareDate = new Date(thisRecent.getTimestamp());

        String date1 = sd.format(recentDate);
        String date2 = sd.format(compareDate);

        return date1.equals(date2);
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setGroupCriteria(String groupCriteria) {
        this.groupCriteria = groupCriteria;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return "Recent{" +
                "id=" + rowId +
                ", uuid='" + uuid + '\'' +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", duration=" + duration +
                ", date=" + timestamp +
                ", serverDirection=" + serverDirection +
                ", serverType=" + serverType +
                ", direction=" + direction +
                ", type=" + type +
                ", avatar='" + avatar + '\'' +
                ", groupCriteria=" + groupCriteria +
                '}';
    }

    /**
     * Sets the derived direction and type directly, so normalize() is not needed, and uuid and the
     * server fields keep their defaults. Calling normalize() on such an object would still scale
     * its timestamp by 1000.
     */
    public Recent(String name, String number, int type, String avatar, long timestamp, int direction, long duration) {
        this.name = name;
        this.number = number;
        this.type = type;
        this.avatar = avatar;
        this.timestamp = timestamp;
        this.direction = direction;
        this.duration = duration;
    }

}
