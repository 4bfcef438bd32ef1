/*
 * Exposes a paged list of SMS conversations that follows a search query held in LiveData. Each new
 * query value goes through switchMap into refreshList. refreshList builds a fresh LivePagedList
 * from the DAO: a number search for most queries, or all conversations when the query is "" or
 * "%%". Nothing loads until a first value is set on getSearchQuery, because that LiveData starts
 * with no value. Pages hold 20 items and have no placeholders.
 */
package com.zenvavan.glocomgo.ui.sms;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.SmsConversationWithLastMessage;
import com.zenvavan.glocomgo.roomdb.SmsDao;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

public final class SmsListViewModel extends ViewModel {

    private MutableLiveData<String> searchQuery = new MutableLiveData<>();

    /**
     * The DAO is read once from the app database when the ViewModel is created, and every list
     * built later reuses it.
     */
    private SmsDao dao = App.roomDb.getSmsDao();

    private final PagedList.Config pagedListConfig;

    private LiveData<PagedList<SmsConversationWithLastMessage>> pagedList;

    /**
     * Both "" and "%%" pick the unfiltered conversation source. Any other string is passed
     * unchanged to pagedMessagesByNumber. Each call builds a new LiveData, so no paging state
     * carries over from an earlier query.
     */
    private final LiveData<PagedList<SmsConversationWithLastMessage>> refreshList(String query) {
        LiveData data;
        if (!Intrinsics.areEqual(query, "") && !Intrinsics.areEqual(query, "%%")) {
            SmsDao smsDao = this.dao;
            // dao is not final, so it is checked before use; if it is null, a NullPointerException
            // is thrown here.
            if (smsDao == null) {
                Intrinsics.throwNpe();
            }

            DataSource.Factory factory = smsDao.pagedMessagesByNumber(query);
            data = (new LivePagedListBuilder(factory, this.pagedListConfig)).build();
            Intrinsics.checkExpressionValueIsNotNull(data, "LivePagedListBuilder<Int…teria), plConfig).build()");
        } else {
            SmsDao smsDao = this.dao;
            if (smsDao == null) {
                Intrinsics.throwNpe();
            }

            DataSource.Factory factory = smsDao.pagedConversations();
            data = (new LivePagedListBuilder(factory, this.pagedListConfig)).build();
            Intrinsics.checkExpressionValueIsNotNull(data, "LivePagedListBuilder<Int…dAll(), plConfig).build()");
        }

        return data;
    }

    public final MutableLiveData<String> getSearchQuery() {
        return this.searchQuery;
    }

    public final LiveData<PagedList<SmsConversationWithLastMessage>> getPagedList() {
        return this.pagedList;
    }

    public SmsListViewModel() {
        PagedList.Config.Builder builder = new PagedList.Config.Builder();
        builder.setPageSize(20);
        builder.setEnablePlaceholders(false);
        PagedList.Config config = builder.build();
        Intrinsics.checkExpressionValueIsNotNull(config, "PagedList.Config.Builder…lse)\n            .build()");
        this.pagedListConfig = config;
        // Wraps refreshList as a Kotlin Function1 so it can pass through FunctionWrapper into
        // switchMap. invoke throws on a null query before it delegates.
        final class RefreshListFunction extends kotlin.jvm.internal.Lambda<LiveData<PagedList<SmsConversationWithLastMessage>>> implements Function1<String, LiveData<PagedList<SmsConversationWithLastMessage>>> {
            @Override
            public final LiveData<PagedList<SmsConversationWithLastMessage>> invoke(String query) {
                Intrinsics.checkParameterIsNotNull(query, "p1");
                return refreshList(query);
            }

            public final String getName() {
                return "refreshList";
            }

            public final KDeclarationContainer getOwner() {
                return Reflection.getOrCreateKotlinClass(SmsListViewModel.class);
            }

            public final String getSignature() {
                return "refreshList(Ljava/lang/String;)Landroidx/lifecycle/LiveData;";
            }

            RefreshListFunction(SmsListViewModel receiver) {
                super(1);
            }
        }

        RefreshListFunction refreshFunction = new RefreshListFunction(this);
        // When a new query arrives, switchMap drops the previous paged source, so observers only
        // get results for the latest query. Field initializers have already set searchQuery and
        // dao before this line runs.
        LiveData data = Transformations.switchMap((LiveData)this.searchQuery, (Function)(new FunctionWrapper((Function1)(refreshFunction))));
        Intrinsics.checkExpressionValueIsNotNull(data, "Transformations.switchMa…aLiveData, ::refreshList)");
        this.pagedList = data;
    }
}
