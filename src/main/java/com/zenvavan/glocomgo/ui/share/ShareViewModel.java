/*
 * Holds the state behind a chat picker: a search query that drives a paged chat list from the
 * message DAO, the set of chosen chats, and local copies of incoming files. Setting searchQuery
 * makes switchMap build a new paged list for that string. addSelected, removeSelected and
 * clearSelection edit the selection list in place and post it. copyUris copies each URI on the
 * disk executor into the app's internal_media folder, collects FileProvider URIs in fileUris and
 * reports through status on the main thread. cancelCopying stops the copy between chunks.
 */
package com.zenvavan.glocomgo.ui.share;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.ChatWithRelations;
import com.zenvavan.glocomgo.roomdb.MessageDao;
import com.zenvavan.glocomgo.ui.chat.Attachment;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.UriUtils;

import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import kotlin.jvm.functions.Function1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ShareViewModel extends ViewModel {

  /**
   * Has no value at first, so pagedList emits nothing until a query is set.
   */
  private MutableLiveData<String> searchQuery = new MutableLiveData<>();
  private List<Uri> fileUris = new ArrayList<>();
  /**
   * Starts as an empty list. Every edit mutates this same instance and posts it again, so
   * observers always receive the same list object.
   */
  private MutableLiveData<ArrayList<ChatWithRelations>> selectedItems = new MutableLiveData<>(new ArrayList<ChatWithRelations>());
  private LiveData<PagedList<ChatWithRelations>> pagedList;

  /**
   * Starts at 0. Copying sets it to 3 when a file cannot be copied, and to 2 when a run finishes
   * without cancellation.
   */
  private MutableLiveData<Integer> status = new MutableLiveData<>(0);
  private MutableLiveData<Boolean> loading = new MutableLiveData<>(false);

  /**
   * Volatile because cancelCopying sets it on the caller's thread while the disk executor reads it
   * between URIs and between buffer chunks.
   */
  private volatile boolean copyStopped;
  /**
   * Pages hold 20 rows with placeholders off, so the list holds only loaded rows and grows as
   * pages load.
   */
  private final PagedList.Config pageConfig = new PagedList.Config.Builder()
      .setPageSize(20)
      .setEnablePlaceholders(false)
      .build();
  private MessageDao database = App.roomDb.getChatDao();

  public ShareViewModel() {
    final List<ArrayList<ChatWithRelations>> emptyList = new ArrayList<>();
    // switchMap drops the previous query's paged list whenever a new query value arrives and
    // observes the one loadPagedList builds. FunctionAdapter turns the Kotlin lambda into the
    // androidx Function that switchMap takes.
    pagedList = Transformations.switchMap(searchQuery, new FunctionAdapter(new Function1<String, LiveData<PagedList<ChatWithRelations>>>() {
      @Override
      public LiveData<PagedList<ChatWithRelations>> invoke(String s) {
        return loadPagedList(s);
      }
    }));
  }

  private boolean copyStream(Uri fileUri, File destination) throws IOException {
    App app = App.getInstance();
    InputStream fis = app.getContentResolver().openInputStream(fileUri);
    if (fis != null) {
      try {
        OutputStream fos = new FileOutputStream(destination);
        try {
          byte[] buf = new byte[8192];
          int len;
          // The loop ends at the end of the stream or as soon as copyStopped is seen, so a cancel
          // takes effect after the current 8192-byte chunk.
          while ((len = fis.read(buf)) > 0 && !copyStopped) {
            fos.write(buf, 0, len);
          }
        } finally {
          // The nested finally blocks close the output first and the input last, even when reading
          // or writing throws.
          fos.close();
        }
      } finally {
        fis.close();
      }
      return !copyStopped;
    }
    // False when the content resolver returns no stream for the URI or the copy was cancelled.
    return false;
  }

  private boolean tryCopy(Uri fileUri, String destinationPath) {
    try {
      // Any exception, whether from opening the source or the destination or from the copy itself,
      // becomes false, which the caller reports as status 3.
      return copyStream(fileUri, new File(destinationPath));
    } catch (Exception e) {
      return false;
    }
  }

  private static boolean isInsideFolder(File folder, File file) {
    try {
      // The trailing separator keeps a sibling folder such as internal_media2 from passing as
      // inside internal_media. Canonical paths resolve ".." parts, so a file name like ../x is
      // refused. If resolving fails, the file counts as outside.
      String folderPath = folder.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(folderPath);
    } catch (IOException e) {
      return false;
    }
  }

  private LiveData<PagedList<ChatWithRelations>> loadPagedList(String searchString) {
    // An empty string or "%%" loads every chat from getAllPagedUnread. Any other string is passed
    // unchanged to getPagedUnreadByChat.
    if (searchString.equals("") || searchString.equals("%%")) {
      return new LivePagedListBuilder<>(database.getAllPagedUnread(), pageConfig).build();
    } else {
      return new LivePagedListBuilder<>(database.getPagedUnreadByChat(searchString), pageConfig).build();
    }
  }

  private void copyToInternalMedia(Context context, Uri fileUri) {
    Attachment attachment = UriUtils.getAttachmentInfo(context, fileUri);
    // For a file named a.jpg the destination is the files folder followed by
    // /internal_media/a.jpg, and the folder check runs before any copy.
    String mediaFolderPath = context.getFilesDir().getPath() + "/internal_media/";
    String destinationPath = mediaFolderPath
        + attachment.getFileName();
    if (isInsideFolder(new File(mediaFolderPath), new File(destinationPath))
        && tryCopy(fileUri, destinationPath)) {
      File destinationFile = new File(destinationPath);
      // The local copy is exposed through the FileProvider whose authority is the package name
      // plus .provider.
      Uri localFileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", destinationFile);
      if (fileUris != null) {
        fileUris.add(localFileUri);
      }
    } else {
      // setValue has to run on the main thread, so this failure status is handed from the disk
      // thread to the main-thread executor.
      App.getInstance().getAppExecutors().getMainThreadExecutor().execute(new Runnable() {
        @Override
        public void run() {
          getStatus().setValue(3);
        }
      });
    }
  }

  public void clearSelection() {
    ArrayList<ChatWithRelations> currentSelection = selectedItems.getValue();
    if (currentSelection != null) {
      currentSelection.clear();
    }
    // The emptied list is the same instance, and postValue delivers it later on the main thread.
    selectedItems.postValue(currentSelection);
  }

  public void removeSelected(ChatWithRelations item) {
    ArrayList<ChatWithRelations> currentSelection = selectedItems.getValue();
    // Nothing is posted when the item does not match the current selection.
    if (isSelected(item)) {
      if (currentSelection != null) {
        currentSelection.remove(item);
      }
      selectedItems.postValue(currentSelection);
    }
  }

  public void onQueryChanged(String query) {
  }

  public MutableLiveData<String> getSearchQuery() {
    return searchQuery;
  }

  public MutableLiveData<ArrayList<ChatWithRelations>> getSelectedItems() {
    return selectedItems;
  }

  public LiveData<PagedList<ChatWithRelations>> getPagedList() {
    return pagedList;
  }

  public List<Uri> getFileUris() {
    return fileUris;
  }

  public MutableLiveData<Integer> getStatus() {
    return status;
  }

  public MutableLiveData<Boolean> getLoading() {
    return loading;
  }

  /**
   * When the item has a session id, only equal session ids match. Otherwise remote values are
   * compared with null equal to null, so an item with neither a session id nor a remote matches
   * any selected entry whose remote is null.
   */
  public boolean isSelected(ChatWithRelations selectedItem) {
    ArrayList<ChatWithRelations> currentSelection = selectedItems.getValue();
    if (currentSelection != null) {
      for (ChatWithRelations c : currentSelection) {
        if (selectedItem.sessionId != null) {
          if (selectedItem.sessionId.equals(c.sessionId)) {
            return true;
          }
        } else if (Objects.equals(selectedItem.remote, c.remote)) {
          return true;
        }
      }
    }
    return false;
  }

  public void copyUris(final Context baseContext, final List<? extends Uri> uriList) {
    // The flag is cleared before the work is queued, so a cancel from an earlier run does not stop
    // this one.
    copyStopped = false;
    App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
      @Override public void run() {
        for (Uri messageUri : uriList) {
          // Checked before each URI, so a cancel skips the remaining files.
          if (copyStopped) {
            return;
          }
          copyToInternalMedia(baseContext, messageUri);
        }
        // A cancel during the last file skips the final status update.
        if (copyStopped) {
          return;
        }

        // Unless copying was cancelled, status 2 is posted once all URIs are processed, even when
        // some of them set status 3.
        App.getInstance().getAppExecutors().getMainThreadExecutor().execute(new Runnable() {
          @Override public void run() {
            getStatus().setValue(2);
          }
        });
      }
    });
  }

  public void cancelCopying() {
    Logger.log(ShareViewModel.class.getSimpleName(), "stopCopying: ");
    // Only sets the flag. The copy loop sees it at its next check.
    this.copyStopped = true;
  }

  public void addSelected(ChatWithRelations item) {
    ArrayList<ChatWithRelations> currentSelection = selectedItems.getValue();
    // Adding a chat that already matches by session id or remote changes nothing and posts
    // nothing.
    if (!isSelected(item)) {
      if (currentSelection != null) {
        currentSelection.add(item);
      }
      selectedItems.postValue(currentSelection);
    }
  }
}
