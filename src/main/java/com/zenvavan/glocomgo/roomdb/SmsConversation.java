/*
 * Holds what one SMS conversation shows: its number, names, photo, counts and ids, filled either
 * from a matching contact or from an app extension. The number constructor searches contacts first
 * and falls back to the extension's user id only when no contact matches. The Contact constructor
 * copies straight from the given contact. The companion's normalizeNumber strips a number down to
 * digits and plus signs with one shared regex.
 */
package com.zenvavan.glocomgo.roomdb;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.contacts.Contact;
import com.zenvavan.glocomgo.utils.AppUtils;

public final class SmsConversation {
    public static final Companion Companion = new Companion(null);
    /**
     * Matches each run of characters other than digits and '+': "(555) 123-4567" becomes
     * "5551234567" and "+1 555" becomes "+1555".
     */
    private static final kotlin.text.Regex nonNumberPattern = new kotlin.text.Regex("[^0-9+]+");
    private String displayName;
    private Integer unreadCount;
    private String note;
    private String name;
    private int recordId;
    private Integer contactId;
    private String photoUri;
    public String number;
    private int direction;
    /**
     * Set only by the number constructor when no contact is found, and null if the extension
     * lookup also finds nothing.
     */
    private String fallbackName;

    public SmsConversation(String fromNumber) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fromNumber, "fromNumber");
        this.number = fromNumber;
        // The contact lookup decides which fields are filled: displayName, photoUri and
        // unreadCount on a match, fallbackName otherwise.
        Contact contact = AppUtils.findContact(fromNumber);
        if (contact == null) {
            App app = App.getInstance();
            String str = this.number;
            if (str == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("number");
                throw null;
            }
            Extension extension = app.findExtensionByNumber(str);
            // A missing extension leaves fallbackName null rather than throwing.
            String userId = extension != null ? extension.getUserId() : null;
            this.fallbackName = userId;
        } else {
            // The contact id is cast to int and stored in unreadCount, and the contact's name goes
            // to photoUri; an id above Integer.MAX_VALUE wraps in the cast.
            this.unreadCount = Integer.valueOf((int) contact.getContactId());
            this.photoUri = contact.getName();
            this.displayName = contact.getDisplayName();
        }
    }

    public SmsConversation(Contact contactInfo) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(contactInfo, "contactInfo");
        String number = contactInfo.getNumber();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(number, "contactInfo.number");
        this.number = number;
        this.unreadCount = Integer.valueOf((int) contactInfo.getContactId());
        this.photoUri = contactInfo.getName();
        this.displayName = contactInfo.getDisplayName();
        // Only this constructor sets note, to an empty string; the number constructor leaves it
        // null.
        this.note = "";
    }

    public static final kotlin.text.Regex getNonNumberPattern() {
        return nonNumberPattern;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final Integer getUnreadCount() {
        return this.unreadCount;
    }

    public final String getNote() {
        return this.note;
    }

    public final String getName() {
        return this.name;
    }

    public final String getFallbackName() {
        return this.fallbackName;
    }

    public final int getRecordId() {
        return this.recordId;
    }

    public final Integer getContactId() {
        return this.contactId;
    }

    public final String getPhotoUri() {
        return this.photoUri;
    }

    /**
     * Never returns null. An unset number reaches
     * throwUninitializedPropertyAccessException("number"), which throws
     * UninitializedPropertyAccessException.
     */
    public final String getNumber() {
        String str = this.number;
        if (str != null) {
            return str;
        }
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("number");
        throw null;
    }

    public final int getDirection() {
        return this.direction;
    }

    public final void setDisplayName(String str) {
        this.displayName = str;
    }

    public final void setUnreadCount(Integer num) {
        this.unreadCount = num;
    }

    public final void setNote(String str) {
        this.note = str;
    }

    public final void setName(String str) {
        this.name = str;
    }

    public final void setFallbackName(String str) {
        this.fallbackName = str;
    }

    public final void setRecordId(int i2) {
        this.recordId = i2;
    }

    public final void setContactId(Integer num) {
        this.contactId = num;
    }

    public final void setPhotoUri(String str) {
        this.photoUri = str;
    }

    public final void setNumber(String str) {
        // Rejects null with an exception, which keeps the non-null number that getNumber relies
        // on.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.number = str;
    }

    public final void setDirection(int i2) {
        this.direction = i2;
    }

    /**
     * Leaves number null, so getNumber throws until setNumber is called.
     */
    public SmsConversation() {
    }

    public static final class Companion {

        private Companion() {
        }

        public final String normalizeNumber(String number) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(number, "number");
            // Null is rejected; an input with no digits or '+' comes back as an empty string.
            return getNonNumberPattern().replace(number, "");
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker gVar) {
            this();
        }
    }
}
