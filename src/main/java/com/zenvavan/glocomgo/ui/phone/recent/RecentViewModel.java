/*
 * Exposes the recent-call list as paged LiveData that follows a search string, along with live
 * conference data and per-number call history. Setting searchQuery rebuilds the paged source
 * through switchMap. An empty, null or "%%" query pages all grouped recents, and any other query
 * pages the DAO's search results. Contact updates go through the same DAO on the disk I/O
 * executor.
 */
package com.zenvavan.glocomgo.ui.phone.recent;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.roomdb.GroupChatSummary;
import com.zenvavan.glocomgo.roomdb.Recent;
import com.zenvavan.glocomgo.roomdb.RecentDao;

import java.util.ArrayList;
import java.util.List;

public class RecentViewModel extends ViewModel {

    private RecentDao repository;
    private LiveData<PagedList<GroupChatSummary>> pagedCalls;

    /**
     * Starts with no value, so getPagedCalls emits nothing until a query, even an empty one, is
     * set or posted.
     */
    public androidx.lifecycle.MutableLiveData<String> searchQuery = new androidx.lifecycle.MutableLiveData<>();
    private LiveData<ArrayList<Conference>> conferences;

    public RecentViewModel() {
        repository = App.getInstance().roomDb.getRecentDao();
        pagedCalls = createPagedCalls();
        conferences = App.getInstance().pwEventRouter.getDynamicConferencesLive();
    }

    private LiveData<PagedList<GroupChatSummary>> getAllCalls(PagedList.Config config) {
        DataSource.Factory<Integer, GroupChatSummary> callFactory =
                        repository.getGroupedRecents().mapByPage(new Function<List<GroupChatSummary>, List<GroupChatSummary>>() {
                            @Override
                            public List<GroupChatSummary> apply(List<GroupChatSummary> input) {
                                return input;
                            }
                        });
        return new LivePagedListBuilder<Integer, GroupChatSummary>(callFactory, config).build();
    }

    private LiveData<PagedList<GroupChatSummary>> getCallsByNumber(PagedList.Config config) {
        // Reads the query from searchQuery itself rather than from loadCalls' argument.
        DataSource.Factory<Integer, GroupChatSummary> callFactory =
                repository.searchGroupedRecents(searchQuery.getValue())
                        .mapByPage(new Function<List<GroupChatSummary>, List<GroupChatSummary>>() {
                            @Override
                            public List<GroupChatSummary> apply(List<GroupChatSummary> input) {
                                return input;
                            }
                        });
        return new LivePagedListBuilder<Integer, GroupChatSummary>(callFactory, config).build();
    }

    private void writeContact(String name, String number, String avatar) {
        // The DAO takes name, avatar and number in that order, unlike this method's parameters.
        repository.updateNameAndAvatar(name, avatar, number);
    }

    private LiveData<PagedList<GroupChatSummary>> createPagedCalls() {
        return Transformations.switchMap(searchQuery, this::loadCalls);
    }

    private LiveData<PagedList<GroupChatSummary>> loadCalls(String number) {
        // Pages hold 8 rows and placeholders are disabled, so the list holds only loaded items and
        // no null entries.
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(8)
                .setEnablePlaceholders(false)
                .build();

        // Each new query value builds a new paged LiveData, and switchMap stops following the
        // previous one.
        if (number == null || number.equals("") || number.equals("%%")) {
            return getAllCalls(config);
        } else {
            return getCallsByNumber(config);
        }
    }

    public LiveData<ArrayList<Conference>> getConferences() {
        return conferences;
    }

    public LiveData<PagedList<GroupChatSummary>> getPagedCalls() {
        return pagedCalls;
    }

    public LiveData<List<Recent>> getCallsForContact(String number) {
        return repository.watchByNumber(number);
    }

    /**
     * Posts the write to the disk I/O executor so that it runs off the calling thread.
     */
    public void updateContact(String name, String number, String avatar) {
        // The update is not awaited: the method returns before the DAO write has run.
        App.getInstance().getAppExecutors().getDiskIoExecutor()
                .execute(()->writeContact(name, number, avatar));
    }
}
