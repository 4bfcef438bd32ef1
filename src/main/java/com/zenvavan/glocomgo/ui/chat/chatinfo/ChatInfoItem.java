/*
 * Row model contract: getViewType picks which ChatInfoAdapter renderer draws the row.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

public interface ChatInfoItem {
    int getViewType();
}
