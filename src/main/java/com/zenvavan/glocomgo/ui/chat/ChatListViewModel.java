package com.zenvavan.glocomgo.ui.chat;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.ChatWithRelations;
import com.zenvavan.glocomgo.roomdb.MessageDao;

import java.util.Objects;

/**
 * The chat sessions of the chat list, paged, narrowed by the search filter: an SQL LIKE pattern,
 * or "" for every session.
 */
public class ChatListViewModel extends ViewModel {

    public final SearchQuery searchQuery = new SearchQuery();
    public final LiveData<PagedList<ChatWithRelations>> chatSessions;

    private final MessageDao database = App.roomDb.getChatDao();

    public ChatListViewModel() {
        chatSessions = Transformations.switchMap(searchQuery, filter -> new LivePagedListBuilder<>(
                filter.isEmpty() || filter.equals("%%") ? database.getAllPaged() : database.getPagedByChat(filter),
                20).build());
    }

    public static class SearchQuery extends MutableLiveData<String> {

        /** Loads again only when the filter changes. */
        public void setFilter(String filter) {
            if (!Objects.equals(filter, getValue())) {
                setValue(filter);
            }
        }

        /** Loads again in any case. */
        public void resetFilter(String filter) {
            setValue(filter);
        }
    }
}
