/*
 * Marks the CreateConf row; it holds no data, only its view type.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

public class CreateConfItem implements ChatInfoItem {
    @Override
    public int getViewType() {
        return ChatInfoAdapter.ITEM_CREATE_CONF;
    }
}
