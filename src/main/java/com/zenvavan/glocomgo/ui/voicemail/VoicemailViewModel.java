/*
 * Gives the voicemail screens access to the Room voicemail table: two paged live lists for folder
 * 0 and folder 1 built once at construction, a live single row by ID, and writes (mark seen,
 * delete) that run on the app's disk IO executor instead of the caller's thread.
 */
package com.zenvavan.glocomgo.ui.voicemail;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.AndroidViewModel;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.Voicemail;
import com.zenvavan.glocomgo.roomdb.VoicemailDao;

import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import java.util.ArrayList;
import java.util.List;

public class VoicemailViewModel extends AndroidViewModel {

    private VoicemailDao database;

    private LiveData<PagedList<Voicemail>> newVoicemails;

    private LiveData<PagedList<Voicemail>> oldVoicemails;

    public VoicemailViewModel(Application application) {
        super(application);
        App app = App.getInstance();
        database = app.roomDb.getVoicemailDao();
        // Folder codes 0 and 1 are the ones the play screen maps to "new" and "old"; pages hold 8
        // rows.
        newVoicemails = createVoicemailLiveData(0, 8);
        oldVoicemails = createVoicemailLiveData(1, 8);
    }

    /**
     * Deletes on the calling thread; the public entry point is removeVoicemailInBackground.
     */
    private void removeVoicemail(long voicemailId) {
        database.deleteById(voicemailId);
    }

    /**
     * The built LiveData pages in rows from the DAO's query for the given folder as observers need
     * them.
     */
    private LiveData<PagedList<Voicemail>> createVoicemailLiveData(int folder, int pageSize) {
        App app = App.getInstance();
        DataSource.Factory<Integer, Voicemail> factory = app.roomDb.getVoicemailDao().getPagedVoicemails(folder);

        return new LivePagedListBuilder<>(factory, pageSize).build();
    }

    public List<Voicemail> getVoicemailsByIds(List<Long> voicemailIds) {
        // On the main thread this returns an empty list without querying, so callers must use a
        // background thread to get rows.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return new ArrayList<>();
        }
        return database.getVoicemailsByIds(voicemailIds);
    }

    /**
     * Only marks the given rows as seen on the disk executor; the list is read there later, so
     * callers should not change it after the call.
     */
    public void archiveVoicemails(List<Long> voicemailIds) {
        App app = App.getInstance();
        app.getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                App.getInstance().roomDb.getVoicemailDao().markSeen(voicemailIds);
            }
        });
    }

    public void deleteVoicemails(List<Long> voicemailIds) {
        App app = App.getInstance();
        app.getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                App.getInstance().roomDb.getVoicemailDao().deleteByIds(voicemailIds);
            }
        });
    }

    public LiveData<PagedList<Voicemail>> getNewVoicemails() {
        return newVoicemails;
    }

    public LiveData<PagedList<Voicemail>> getOldVoicemails() {
        return oldVoicemails;
    }

    /**
     * Returns the DAO's live query for this ID; the play screen observes it and rebinds on each
     * change.
     */
    public LiveData<Voicemail> getVoicemail(long voicemailId) {
        return database.getVoicemailById(voicemailId);
    }

    /**
     * Queues a delete of this row on the disk executor.
     */
    public void removeVoicemailInBackground(final long voicemailId) {
        App app = App.getInstance();
        app.getAppExecutors().getDiskIoExecutor().execute(() -> removeVoicemail(voicemailId));
    }
}
