/*
 * Model for the leave row; its label text is set once at construction and read by LeaveRenderer.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

public class LeaveItem implements ChatInfoItem {

    private String text;

    public LeaveItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int getViewType() {
        return ChatInfoAdapter.ITEM_LEAVE;
    }
}
