/*
 * Model for the header row. Its text can be changed, and a change appears only once the row is
 * bound again.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

public class HeaderItem implements ChatInfoItem {

    private String text;

    public HeaderItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int getViewType() {
        return ChatInfoAdapter.ITEM_HEADER;
    }
}
