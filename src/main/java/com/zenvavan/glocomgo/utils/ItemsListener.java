package com.zenvavan.glocomgo.utils;

import com.zenvavan.glocomgo.ui.chat.ChatListItem;

import java.util.List;

/**
 * Receives loaded chat list items, or a notice that loading failed.
 */
public interface ItemsListener {
    void onItemsLoaded(List<? extends ChatListItem.Entry> list);

    void onLoadFailed();
}
