/*
 * Holds one SMS or MMS message as a value whose only mutable field is id, which the constructors
 * leave at 0 and only setId changes. equals, hashCode and toString cover the eight constructor
 * fields but not id, so two copies of one message compare equal whatever their ids.
 * getDisplayMessage consults App.roomDb and App.getInstance() for type 1, so both must be ready
 * before it is called on such a message.
 */
package com.zenvavan.glocomgo.roomdb;

import android.app.Application;

import com.zenvavan.glocomgo.App;
import com.telcoswitch.callswitchcommunicator6.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SmsMessage {
    private int id;
    private Integer serverId;
    private String number;
    private int status;
    private String message;
    private long sentTimestamp;
    private Long deliveryTimestamp;
    private boolean isRead;
    private int type;

    public final Long getDeliveryTimestamp() {
        return deliveryTimestamp;
    }

    /**
     * For type 1 the stored text is replaced by a label built from the MMS file-slide count for
     * this id; every other type returns message unchanged. Example: 0 file slides gives the plain
     * mms string, and 3 gives the mms_attachments plural chosen for quantity 3 with 3 formatted
     * in.
     */
    public final String getDisplayMessage() {
        String text = this.message;
        // MMS messages are shown by their attachment count
        if (type == 1) {
            // The slide DAO is called on every invocation; nothing is cached on the message.
            int count = App.roomDb.getMmsSlideDao().countFileSlides(this.id);
            if (count == 0) {
                text = App.getInstance().getString(R.string.mms);
                Intrinsics.checkNotNullExpressionValue(text, "App.getInstance().getString(R.string.mms)");
            } else {
                Application application = App.getInstance();
                Intrinsics.checkNotNullExpressionValue(application, "App.getInstance()");
                text = application.getResources().getQuantityString(R.plurals.mms_attachments, count, count);
                Intrinsics.checkNotNullExpressionValue(text, "App.getInstance().resour\u2026ttachments, count, count)");
            }
        }
        return text;
    }

    public final int getId() {
        return this.id;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getNumber() {
        return this.number;
    }

    public final long getSentTimestamp() {
        return this.sentTimestamp;
    }

    public final Integer getServerId() {
        return this.serverId;
    }

    public final int getStatus() {
        return this.status;
    }

    public final int getType() {
        return this.type;
    }

    public final boolean isRead() {
        return this.isRead;
    }

    public final void setId(int id) {
        this.id = id;
    }

    /**
     * number and message must be non-null or construction fails before any field is set; id is not
     * a parameter.
     */
    public SmsMessage(Integer serverId, String number, int status, String message, long sentTimestamp, Long deliveryTimestamp, boolean isRead, int type) {
        Intrinsics.checkNotNullParameter(number, "number");
        Intrinsics.checkNotNullParameter(message, "message");
        this.serverId = serverId;
        this.number = number;
        this.status = status;
        this.message = message;
        this.sentTimestamp = sentTimestamp;
        this.deliveryTimestamp = deliveryTimestamp;
        this.isRead = isRead;
        this.type = type;
    }

    @Override
    public boolean equals(Object object) {
        // False for null or another type; true when every field except id matches, with null-safe
        // comparison for the boxed and string fields.
        if (this != object) {
            if (object instanceof SmsMessage) {
                SmsMessage other = (SmsMessage) object;
                if (Intrinsics.areEqual(this.serverId, other.serverId) && Intrinsics.areEqual(this.number, other.number) && this.status == other.status && Intrinsics.areEqual(this.message, other.message) && this.sentTimestamp == other.sentTimestamp && Intrinsics.areEqual(this.deliveryTimestamp, other.deliveryTimestamp) && this.isRead == other.isRead && this.type == other.type) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the same fields as equals, in the same order, multiplying by 31 between steps,
        // with 0 for nulls and Long.hashCode for sentTimestamp.
        int result = (serverId != null ? serverId.hashCode() : 0) * 31;
        result = ((result + (number != null ? number.hashCode() : 0)) * 31 + status) * 31;
        result = ((result + (message != null ? message.hashCode() : 0)) * 31 + Long.hashCode(sentTimestamp)) * 31;
        result = (result + (deliveryTimestamp != null ? deliveryTimestamp.hashCode() : 0)) * 31;
        return (result + (isRead ? 1 : 0)) * 31 + type;
    }

    @Override
    public String toString() {
        return "SmsMessage(serverId=" + this.serverId + ", " + "number=" + this.number + ", status=" + this.status + ", message=" + this.message + ", sentTimestamp=" + this.sentTimestamp + ", deliveryTimestamp=" + this.deliveryTimestamp + ", " + "isRead=" + this.isRead + ", type=" + this.type + ")";
    }

    /**
     * Default-argument constructor: bit 0x40 of defaultsMask replaces isRead with true, and bit
     * 0x80 replaces type with 0; no other bit is checked. Example: mask 0xC0 yields isRead true
     * and type 0 whatever was passed, while mask 0 keeps both arguments.
     */
    public SmsMessage(Integer serverId, String number, int status, String message, long sentTimestamp, Long deliveryTimestamp, boolean isRead, int type, int defaultsMask, DefaultConstructorMarker marker) {
        this(serverId, number, status, message, sentTimestamp, deliveryTimestamp, (defaultsMask & 0x40) != 0 ? true : isRead, (defaultsMask & 0x80) != 0 ? 0 : type);
    }
}
