package com.zenvavan.glocomgo.ui.share;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.g0;
import androidx.lifecycle.h0;
import androidx.lifecycle.y;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.ChatWithRelations;
import com.zenvavan.glocomgo.roomdb.MessageDao;
import com.zenvavan.glocomgo.ui.chat.Attachment;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.UriUtils;

import e.p.e_2;
import e.p.g_2;

import i.e0.c.l_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds the search query, the chosen sessions and the file URIs copied into app storage for
 * sharing.
 */
public final class ShareViewModel extends h0 {

  private y<String> searchQuery = new y<>();
  private List<Uri> fileUris = new ArrayList<>();
  /**
   * The selection list is changed in place and the same instance is set again, so observers always
   * receive one shared list object.
   */
  private y<ArrayList<ChatWithRelations>> selectedItems = new y<>(new ArrayList<ChatWithRelations>());
  private LiveData<g_2<ChatWithRelations>> pagedList;

  private y<Integer> status = new y<>(0);
  private y<Boolean> loading = new y<>(false);

  private boolean copyStopped;
  private final g_2.f_2 pageConfig = new g_2.f_2.a()
      .c(20)
      .b(false)
      .a();
  private MessageDao database = App.roomDb.messageDao();

  public ShareViewModel() {
    final List<ArrayList<ChatWithRelations>> emptyList = new ArrayList<>();
    // Each new query string is passed to loadPagedList through FunctionAdapter.
    pagedList = g0.b(searchQuery, new FunctionAdapter(new l_2<String, LiveData<g_2<ChatWithRelations>>>() {
      @Override
      public LiveData<g_2<ChatWithRelations>> k(String s) {
        return loadPagedList(s);
      }
    }));
  }

  private boolean copyStream(Uri fileUri, File destination) throws IOException {
    App app = App.getInstance();
    InputStream fis = app.getContentResolver().openInputStream(fileUri);
    if (fis != null) {
      OutputStream fos = new FileOutputStream(destination);
      byte[] buf = new byte[8192];
      int len;
      // Reading stops at end of stream or as soon as cancelCopying has set copyStopped.
      while ((len = fis.read(buf)) > 0 && !copyStopped) {
        fos.write(buf, 0, len);
      }
      fis.close();
      fos.close();
      return true;
    }
    // False only when the content resolver returns no stream for the URI.
    return false;
  }

  /**
   * Any exception, including one from opening the URI, becomes false, so the caller sets status 3.
   */
  private boolean tryCopy(Uri fileUri, String destinationPath) {
    try {
      return copyStream(fileUri, new File(destinationPath));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The separator is appended so a sibling folder cannot pass the prefix test:
   * "/files/internal_media2/a" does not start with "/files/internal_media/". Canonical paths
   * resolve "..", so a file name like "../x" lands outside and is refused.
   */
  private static boolean isInsideFolder(File folder, File file) {
    try {
      String folderPath = folder.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(folderPath);
    } catch (IOException e) {
      return false;
    }
  }

  private LiveData<g_2<ChatWithRelations>> loadPagedList(String searchString) {
    // Both an empty string and "%%" load the full list; any other value goes to the search query
    // unchanged.
    if (searchString.equals("") || searchString.equals("%%")) {
      return new e_2<>(database.getAllPagedUnread(), pageConfig).a();
    } else {
      return new e_2<>(database.getPagedUnreadByChat(searchString), pageConfig).a();
    }
  }

  private void copyToInternalMedia(Context context, Uri fileUri) {
    Attachment attachment = UriUtils.getAttachmentInfo(context, fileUri);
    String mediaFolderPath = context.getFilesDir().getPath() + "/internal_media/";
    String destinationPath = mediaFolderPath
        + attachment.getFileName();
    // The copy is tried only when the attachment name keeps the destination inside internal_media.
    if (isInsideFolder(new File(mediaFolderPath), new File(destinationPath))
        && tryCopy(fileUri, destinationPath)) {
      File destinationFile = new File(destinationPath);
      Uri localFileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", destinationFile);
      if (fileUris != null) {
        fileUris.add(localFileUri);
      }
    } else {
      // This runs on the disk executor, so the status change is posted through the main-thread
      // executor.
      App.getInstance().getAppExecutors().getMainThreadExecutor().execute(new Runnable() {
        @Override
        public void run() {
          getStatus().o(3);
        }
      });
    }
  }

  public void clearSelection() {
    ArrayList<ChatWithRelations> currentSelection = selectedItems.e();
    if (currentSelection != null) {
      currentSelection.clear();
    }
    selectedItems.l(currentSelection);
  }

  public void removeSelected(ChatWithRelations item) {
    ArrayList<ChatWithRelations> currentSelection = selectedItems.e();
    // Only an item that matches by isSelected's rules causes the list to be set again.
    if (isSelected(item)) {
      if (currentSelection != null) {
        currentSelection.remove(item);
      }
      selectedItems.l(currentSelection);
    }
  }

  public void onQueryChanged(String query) {
  }

  public y<String> getSearchQuery() {
    return searchQuery;
  }

  public y<ArrayList<ChatWithRelations>> getSelectedItems() {
    return selectedItems;
  }

  public LiveData<g_2<ChatWithRelations>> getPagedList() {
    return pagedList;
  }

  public List<Uri> getFileUris() {
    return fileUris;
  }

  public y<Integer> getStatus() {
    return status;
  }

  public y<Boolean> getLoading() {
    return loading;
  }

  /**
   * Matches by sessionId when the item has one, otherwise by remote. Two items with no sessionId
   * and a null remote count as the same.
   */
  public boolean isSelected(ChatWithRelations selectedItem) {
    ArrayList<ChatWithRelations> currentSelection = selectedItems.e();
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
    App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
      @Override public void run() {
        for (Uri messageUri : uriList) {
          copyToInternalMedia(baseContext, messageUri);
        }

        // Status 2 is posted once all URIs are processed, even when some of them set status 3.
        App.getInstance().getAppExecutors().getMainThreadExecutor().execute(new Runnable() {
          @Override public void run() {
            getStatus().o(2);
          }
        });
      }
    });
  }

  public void cancelCopying() {
    Logger.log(ShareViewModel.class.getSimpleName(), "stopCopying: ");
    // Read by the copy loop running on the disk executor.
    this.copyStopped = true;
  }

  public void addSelected(ChatWithRelations item) {
    ArrayList<ChatWithRelations> currentSelection = selectedItems.e();
    // isSelected keeps the list free of duplicates.
    if (!isSelected(item)) {
      if (currentSelection != null) {
        currentSelection.add(item);
      }
      selectedItems.l(currentSelection);
    }
  }
}
