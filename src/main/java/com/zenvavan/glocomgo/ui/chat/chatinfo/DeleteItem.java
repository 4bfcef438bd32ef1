/*
 * Model for the delete row; its label text is fixed at construction and read by DeleteRenderer.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

public class DeleteItem implements ChatInfoItem {

    private String text;

    public DeleteItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int getViewType() {
        return ChatInfoAdapter.ITEM_DELETE;
    }
}
