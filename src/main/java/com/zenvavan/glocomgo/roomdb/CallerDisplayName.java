/*
 * Picks the name to show for a conversation: the contact's name, prefixed with the
 * extension_deleted string when the contact is archived, otherwise a group chat's name or the
 * generic group string, otherwise the unknown string.
 */
package com.zenvavan.glocomgo.roomdb;

import com.zenvavan.glocomgo.App;
import com.telcoswitch.callswitchcommunicator6.R;

public class CallerDisplayName {
    public Extension contact;
    public Chat chat;

    public String getdisplayName(){
        String name = App.getInstance().getString(R.string.unknown);
        // The contact takes priority over the chat when both are set, and a one-to-one chat
        // without a contact falls back to the unknown string.
        if (contact != null) {
            if (contact.isArchived())
                name = App.getInstance().getString(R.string.extension_deleted) + " " + contact.getName();
            else
                name = contact.getName();
        } else if (chat != null && chat.type.equals("group_chat")) {
            if(chat.groupName != null)
                name = chat.groupName;
            else name = App.getInstance().getString(R.string.group);
        }
        return name;
    }
}
