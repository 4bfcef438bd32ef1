/*
 * Marks the add-participant row; it carries no data, only its view type.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

public class AddParticipantItem implements ChatInfoItem {

    @Override
    public int getViewType() {
        return ChatInfoAdapter.ITEM_ADD_PARTICIPANT;
    }
}
