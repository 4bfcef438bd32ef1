/*
 * Model for a section title row; its text is fixed at construction and read by TitleRenderer.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

public class TitleItem implements ChatInfoItem {

    private String text;

    public TitleItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int getViewType() {
        return ChatInfoAdapter.ITEM_TITLE;
    }
}
