/*
 * Model for one participant row, holding a name, extension, username, avatar URL and deleted flag.
 * getName builds the shown label from the extension, while getDisplayName returns the stored name.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

import com.zenvavan.glocomgo.App;
import com.telcoswitch.callswitchcommunicator6.R;

public class ParticipantItem implements ChatInfoItem, Comparable {
    private String name;
    private String extension;
    private String username;
    private boolean deleted;
    private String avatarUrl;

    public ParticipantItem(String name, String extension, String username, String avatarUrl, boolean deleted, boolean selected) {
        this.name = name;
        this.username = username;
        this.deleted = deleted;
        this.extension = extension;
        this.avatarUrl = avatarUrl;
    }

    @Override
    public int compareTo(Object o) {
        ParticipantItem u = (ParticipantItem) o;
        return this.extension.compareTo(u.extension);
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        // Example: a deleted item with extension 105 yields the extension_deleted string, a space,
        // then 105; otherwise the result is just 105.
        if (deleted) {
            return App.getInstance().getString(R.string.extension_deleted) + " " + extension;
        }

        return extension;
    }

    public String getExtension() {
        return extension;
    }

    public String getDisplayName() {
        return name;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public int getViewType() {
        return ChatInfoAdapter.ITEM_PARTICIPANT;
    }

}
