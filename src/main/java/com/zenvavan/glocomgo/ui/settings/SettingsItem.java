package com.zenvavan.glocomgo.ui.settings;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the settings list: its id, which also tells SettingsPreferenceFragment which
 * preferences to show, its title, summary and icon. Travels in intents and fragment arguments.
 */
public class SettingsItem implements Parcelable {

    private final int id;
    private final String title;
    private final String description;
    private final int icon;

    public SettingsItem(int id, String title, String description, int icon) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    /** The kind of preferences screen; the same value as getId(). */
    public int getType() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getIcon() {
        return icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(icon);
    }

    public static final Creator<SettingsItem> CREATOR = new Creator<SettingsItem>() {
        @Override
        public SettingsItem createFromParcel(Parcel in) {
            return new SettingsItem(in.readInt(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public SettingsItem[] newArray(int size) {
            return new SettingsItem[size];
        }
    };
}
