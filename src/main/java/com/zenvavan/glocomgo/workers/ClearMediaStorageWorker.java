/*
 * Clears the app's internal_media folder under filesDir, as a WorkManager job whose tags choose
 * the mode. doWork checks the one-time tags first. They lead to clearInternalMedia, which deletes
 * every direct child and can toast the freed size. The periodic tag leads to
 * applyAutoClearSetting, which reads the "CLEAR_WHEN" preference and dispatches to an age-based or
 * size-based deletion. Toasts are posted to the main-thread executor, because a worker thread
 * cannot show them.
 */
package com.zenvavan.glocomgo.workers;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.Set;

public final class ClearMediaStorageWorker extends Worker {
    public ClearMediaStorageWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Toasts are shown only when showToast is false, so a true argument clears silently. Returns
     * true only when the folder does not exist, and false after clearing. Only direct children are
     * sized and deleted, and the size is summed before each delete attempt, so a file that fails
     * to delete still counts as freed.
     */
    private boolean clearInternalMedia(boolean showToast) {
        Context context = getApplicationContext();
        String mediaFolderPath = context.getFilesDir().getPath()+"/internal_media";
        File mediaFolderDir = new File(mediaFolderPath);
        if (!mediaFolderDir.exists()) {
            if (!showToast)
                showMediaNotCreatedToast();
            return true;
        }

        long allFilesSize = 0;
        File [] itemList = mediaFolderDir.listFiles();
        if (itemList != null) {
            for (File item : itemList) {
                allFilesSize += item.length();
                item.delete();
            }
        }
        if (!showToast)
            showFreedToast(allFilesSize);
        return false;
    }

    /**
     * Passing false to setDefaultValues applies the XML defaults only if they were never applied
     * before, so a user's choice is kept. An unknown value, or the empty default, matches no
     * branch and deletes nothing. The method returns false on every path.
     */
    private boolean applyAutoClearSetting() {

        PreferenceManager.setDefaultValues(App.getInstance().getBaseContext(), R.xml.preferences_storage_and_media, false);
        final String value = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getBaseContext()).getString("CLEAR_WHEN", "");
        Logger.d(ClearMediaStorageWorker.class.getSimpleName(), "doWork: value:  " + value);

        if (Objects.equals(value, "0")) {
            // Delete files older than 7 days
            deleteFilesOlderThan(604800);
        } else if (Objects.equals(value, "1")) {
            // Delete files older than 28 days
            deleteFilesOlderThan(2419200);
        } else if (Objects.equals(value, "2")) {
            // Delete if folder is larger than 1G
            clearIfFolderLargerThan(1000000000L);
        } else if (Objects.equals(value, "3")) {
            // Delete if folder is larger than 5G
            clearIfFolderLargerThan(5000000000L);
        }

        return false;
    }

    /**
     * Compares whole seconds. With 604800 seconds (7 days), a file last modified 8 days ago
     * satisfies now - 604800 > modified and is deleted. A file modified exactly 7 days ago to the
     * second is kept, because the comparison is strict.
     */
    private void deleteFilesOlderThan(int seconds) {
        Context context = getApplicationContext();
        String mediaFolderPath = context.getFilesDir().getPath()+"/internal_media";
        File mediaFolderDir = new File(mediaFolderPath);

        long currentTimeSec = System.currentTimeMillis() / 1000;
        if (!mediaFolderDir.exists())
            return;
        File [] itemList = mediaFolderDir.listFiles();
        if (itemList != null) {
            for (File item : itemList) {
                if((currentTimeSec - seconds) > (item.lastModified()/1000)) {
                    item.delete();
                }
            }
        }
    }

    /**
     * Deletes everything or nothing. When the summed size is over the limit, all direct children
     * go, not just the oldest ones. A size exactly equal to the limit keeps the folder.
     */
    private void clearIfFolderLargerThan(long limitInBytes) {
        Context context = getApplicationContext();
        String mediaFolderPath = context.getFilesDir().getPath()+"/internal_media";
        File mediaFolderDir = new File(mediaFolderPath);

        if (!mediaFolderDir.exists())
            return;
        long folderSize = getFolderSize(mediaFolderDir);
        if (folderSize > limitInBytes) {
            File [] itemList = mediaFolderDir.listFiles();
            if (itemList != null) {
                for (File item : itemList) {
                    item.delete();
                }
            }
        }
    }

    /**
     * Sums only the immediate children's lengths, so nested folders count as their own entry
     * length, not their contents. An unreadable folder (null listing) yields 0.
     */
    private long getFolderSize(File folder) {
        File [] folderSize = folder.listFiles();
        Logger.d(ClearMediaStorageWorker.class.getSimpleName(), "getFolderSize: folderSize: " + (folderSize != null ? folderSize.length : null));
        long length = 0;
        if (folderSize != null) {
            for (File file : folderSize) {
                length += file.length();
            }
        }
        return length;
    }

    // Function converting bytes to unit representation
    private String formatSize(long size) {
        String suffix = "B";
        double divider = 1;

        if (size < 1000) {
            suffix = "B";
            divider = 1;
        } else if (size < 1000 * 1000) {
            suffix = "KB";
            divider = 1000;
        } else if (size < 1000 * 1000 * 1000) {
            suffix = "MB";
            divider = 1000*1000;
        } else {
            suffix = "GB";
            divider = 1000 * 1000 * 1000;
        }

        // new BigDecimal(double) holds the exact binary value of the quotient, and setScale then
        // does the rounding.
        BigDecimal result = new BigDecimal(size / divider);
        result = result.setScale(2, RoundingMode.HALF_EVEN);
        return result.toString() + suffix;
    }

    private void showFreedToast(final long allFilesSize) {
        App.getInstance().getAppExecutors().getMainThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Context context = App.getInstance().getBaseContext();
                if (context != null) {
                    String text;
                    // A total of 0 means nothing was found to delete, so the "already empty" text
                    // is shown instead of "0.00B freed".
                    if (allFilesSize > 0) {
                        String memoryFreeString = formatSize(allFilesSize);
                        text = context.getString(R.string.amount_freed_up, memoryFreeString);
                    } else {
                        text = context.getString(R.string.internal_media_already_empty);
                    }
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
    private void showMediaNotCreatedToast() {
        App.getInstance().getAppExecutors().getMainThreadExecutor().execute(NotCreatedToast.instance);
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.d(ClearMediaStorageWorker.class.getSimpleName(), "doWork: ");
        Set<String> tagSet = this.getTags();

        // The one-time tags take priority, so work that carries both a one-time and the periodic
        // tag runs only the one-time clear.
        if (tagSet.contains("CLEAR_STORAGE_ONE_TIME_TAG") ||
                tagSet.contains("CLEAR_STORAGE_ONE_TIME_LOG_OUT_TAG")) {

            // For the log-out tag the argument is true, which suppresses both toasts. The plain
            // one-time tag shows them.
            boolean shouldShowToast = clearInternalMedia(tagSet.contains("CLEAR_STORAGE_ONE_TIME_LOG_OUT_TAG"));
            // The result is discarded, so the work still reports success
            if (shouldShowToast)
                Result.failure();
        } else if (tagSet.contains("CLEAR_STORAGE_PERIODIC_TAG")) {
            // Automatic clearing runs only when the message DAO's count() is zero. Otherwise the
            // work reports failure and nothing is deleted.
            int chatPendingCount = App.roomDb.getMessageDao().count();
            if (chatPendingCount > 0) {
                return androidx.work.ListenableWorker.Result.failure();
            }
            boolean shouldShowNothing = applyAutoClearSetting();
            // The result is discarded, so the work still reports success
            if (shouldShowNothing)
                Result.failure();

        }

        return Result.success();
    }

}
