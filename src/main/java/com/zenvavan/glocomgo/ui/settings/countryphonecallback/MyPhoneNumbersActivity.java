/*
 * Screen that lists the stored callback numbers, kept current by a database observer, and supports
 * drag reordering, editing, deleting and adding. Edits and deletions never change the list here
 * directly. An edit rewrites the loaded list on the disk-IO thread and posts it as
 * SetPhoneNumbers, and a delete is handed to the dao together with the event bus. In both cases
 * the dialog stays open with its pending flag set until onEvent receives a
 * CallbackPhonesChangedEvent and closes it. Reordering only changes the adapter, whose list is
 * posted when Done, back or item id 16908332 is handled while connected. The EXTRA_IS_EDIT_ENABLED
 * extra sets both the starting edit mode and the matching menu items.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ViewIds;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.CallbackPhoneNumberDao;
import com.zenvavan.glocomgo.service.ConnectionStatus;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PermissionUtils;
import com.zenvavan.glocomgo.utils.PhoneInfo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as both of its adapter's listeners, so drag starts and edit or delete taps on rows come
 * back to this activity.
 */
public final class MyPhoneNumbersActivity
    extends AppCompatActivity
    implements EditableCallbackNumbersAdapter.DragListener,
        EditableCallbackNumbersAdapter.NumberActionListener {
  /**
   * Holds the intent builder, so callers open this screen through companion.createIntent.
   */
  public static final Companion companion = new Companion();
  /**
   * Set once a delete request has been sent; onEvent closes the delete dialog only while this is
   * true, then clears it.
   */
  private boolean deleteDialogPending;
  /**
   * Written on the disk-IO thread just before the edited list is posted, then read and cleared on
   * the main thread in onEvent.
   */
  private boolean editDialogPending;
  /**
   * Built in the constructor from createItemTouchCallback and attached in setupRecyclerView.
   * Because long-press drag is off, onStartDrag is the only way a drag begins.
   */
  private final ItemTouchHelper itemTouchHelper;
  /**
   * Taken from App.roomDb at construction, so the database must already exist when this activity
   * is instantiated.
   */
  private final CallbackPhoneNumberDao callbackNumberDao;

  /**
   * Replaced on every showDeleteConfirmation call, so onEvent only ever checks the latest delete
   * dialog.
   */
  private AlertDialog deleteDialog;
  /**
   * Replaced on every showEditDialog call; the cancel button and onEvent act on whichever dialog
   * is stored here now.
   */
  private AlertDialog editDialog;
  private final EditableCallbackNumbersAdapter adapter;
  /**
   * Created lazily by findViewCached, mapping view ids to the views found for them.
   */
  private HashMap viewCache;
  /**
   * Set in setupToolbar; applyMenuVisibility throws if it is still null.
   */
  private Toolbar toolbar;

  public final EditableCallbackNumbersAdapter getAdapter() {
    return this.adapter;
  }

  public final AlertDialog getEditDialog() {
    return this.editDialog;
  }

  /**
   * Opens a fresh dialog pre-filled with the entry's label and number. Tapping OK only shows a
   * toast when not connected, flags the first empty field, and otherwise checks and applies the
   * change off the main thread. The OK handler never dismisses the dialog itself and leaves that
   * to onEvent.
   */
  private final void showEditDialog(final CallbackNumber number) {
    this.editDialog = (new AlertDialog.Builder(this, R.style.AlertDialog)).create();
    final View contentView =
        LayoutInflater.from(this).inflate(R.layout.dialog_edit_number, null);
    final EditText labelEditText =
        (EditText)
            contentView.findViewById(
                R.id
                    .dialog_edit_number_label);
    final EditText
        numberEditText =
        (EditText)
            contentView.findViewById(
                R.id
                    .dialog_edit_number_number);
    labelEditText.setText(number.getLabel());
    numberEditText.setText(number.getNumber());
    contentView
        .findViewById(
            R.id.dialog_edit_number_ok)
        .setOnClickListener(
                new View.OnClickListener() {
                  @Override
                  public final void onClick(View it) {
                    // The connection is checked on each tap, so going offline while the dialog is
                    // open blocks saving without closing it.
                    ConnectionStatus connectionStatus =
                            App.getInstance().connectionStatus;
                    if (!connectionStatus.isPwConnected()) {
                      Toast.makeText(MyPhoneNumbersActivity.this.getBaseContext(), R.string.check_network_connection, Toast.LENGTH_SHORT).show();
                    } else {
                      EditText
                          field =
                              labelEditText;
                      final String newLabel = field.getText().toString();
                      field =
                          numberEditText;
                      final String newNumber = field.getText().toString();
                      // The label is checked first, so when both fields are empty only the label
                      // shows an error.
                      boolean labelEmpty = false;
                      if (newLabel.length() == 0) {
                        labelEmpty = true;
                      }

                      if (labelEmpty) {
                        field =
                            labelEditText;
                        field.setError(MyPhoneNumbersActivity.this.getString(R.string.label_field_neccessary));
                      } else {
                        boolean numberEmpty = false;
                        if (newNumber.length() == 0) {
                          numberEmpty = true;
                        }

                        if (numberEmpty) {
                          field =
                              numberEditText;
                          field.setError(MyPhoneNumbersActivity.this.getString(R.string.label_field_neccessary));
                        } else {
                          final CallbackNumber callbackNumber =
                              new CallbackNumber(
                                  newNumber,
                                  newLabel,
                                  number.getIconResId());
                          callbackNumber.setId(number.getId());
                          // The database read runs on the disk-IO executor; only showing the error
                          // goes back to the main thread.
                          App.getInstance()
                              .getAppExecutors()
                              .getDiskIoExecutor()
                              .execute(
                                  new Runnable() {
                                    @Override
                                    public final void run() {
                                      List<CallbackNumber>
                                          items =
                                          App.roomDb.getCallbackPhoneNumberDao().getAll();
                                      // Another entry (different id) already uses the new number
                                      boolean numberIsPresent =
                                          false;
                                      // The scan ignores the entry being edited by matching its
                                      // id, so saving with the number unchanged passes. For
                                      // example, with id 1 holding "+1" and id 2 holding "+2",
                                      // editing id 1 to "+2" hits id 2 and sets the error, while
                                      // editing it to "+1" finds nothing.
                                      if (!items.isEmpty()) {
                                        Iterator<CallbackNumber> duplicateIterator =
                                            items.iterator();

                                        do {
                                          if (!duplicateIterator.hasNext()) {
                                            break;
                                          }

                                          CallbackNumber element =
                                              duplicateIterator.next();
                                          if (newNumber.equals(element.getNumber()) && element.getId() != number.getId()) {
                                            numberIsPresent = true;
                                            break;
                                          }
                                        } while(!numberIsPresent);
                                      }

                                      if (!numberIsPresent) {
                                        // Finds the stored entry with the same id and edits its
                                        // label and number in the loaded list. If no id matches,
                                        // the list is posted unchanged.
                                        CallbackNumber matchingNumber = null;
                                        Iterator<CallbackNumber> searchIterator =
                                            items.iterator();

                                        while(searchIterator.hasNext()) {
                                          CallbackNumber
                                              element =
                                              searchIterator.next();
                                          if (element.getId() == number.getId()) {
                                            matchingNumber = element;
                                            break;
                                          }
                                        }

                                        if (matchingNumber != null) {
                                          matchingNumber.setLabel(newLabel);
                                        }

                                        if (matchingNumber != null) {
                                          matchingNumber.setNumber(newNumber);
                                        }

                                        // Set before the post, so a CallbackPhonesChangedEvent
                                        // delivered after it closes this dialog.
                                        MyPhoneNumbersActivity.this.setEditDialogPending(
                                            true);
                                        EventBus.getDefault().post(new PwEvents.SetPhoneNumbers(items));
                                      } else {
                                        // setError touches a view, so it runs on the main-thread
                                        // executor, and the dialog stays open showing the error.
                                        App.getInstance()
                                            .getAppExecutors()
                                            .getMainThreadExecutor()
                                            .execute(
                                                new Runnable() {
                                                  @Override
                                                  public final void run() {
                                                    String
                                                        message =
                                                            MyPhoneNumbersActivity.this.getBaseContext().getString(R.string.could_not_update_number_present);
                                                    EditText
                                                        numberField = numberEditText;
                                                    numberField.setError(message);
                                                  }
                                                });
                                      }
                                    }
                                  });
                        }
                      }
                    }
                  }
                });
    // Cancel goes through getEditDialog, so it closes whichever edit dialog is stored at tap time.
    contentView
        .findViewById(
            R.id.dialog_edit_number_cancel)
        .setOnClickListener(
                new View.OnClickListener() {
                  @Override
                  public final void onClick(View it) {
                    AlertDialog
                        dialog =
                        MyPhoneNumbersActivity.this.getEditDialog();
                    if (dialog != null) {
                      dialog.dismiss();
                    }
                  }
                });
    // The content view is attached before show, and the keyboard is toggled for the number field
    // only after the dialog is visible.
    AlertDialog dialog = this.editDialog;
    if (dialog != null) {
      dialog.setView(contentView);
    }

    dialog = this.editDialog;
    if (dialog != null) {
      dialog.show();
    }

    AppUtils.toggleKeyboard(this, numberEditText);
  }

  /**
   * Shows Done alone in edit mode and Add plus Edit otherwise; for example, true makes done
   * visible and hides add and edit. It needs the toolbar to be set and its menu already inflated
   * with all three items. A null toolbar throws NullPointerException, and a missing item fails on
   * setVisible.
   */
  private final void applyMenuVisibility(boolean isEditModeEnabled) {
    Toolbar currentToolbar = this.toolbar;
    if (currentToolbar != null) {
      Menu menu = currentToolbar.getMenu();
      MenuItem done = menu.findItem(R.id.menu_item_done);
      currentToolbar = this.toolbar;
      if (currentToolbar != null) {
        menu = currentToolbar.getMenu();
        MenuItem add = menu.findItem(R.id.menu_item_add_number);
        currentToolbar = this.toolbar;
        if (currentToolbar != null) {
          menu = currentToolbar.getMenu();
          MenuItem edit = menu.findItem(R.id.menu_item_edit_number);
          if (isEditModeEnabled) {
            done.setVisible(true);
            add.setVisible(false);
            edit.setVisible(false);
          } else {
            done.setVisible(false);
            add.setVisible(true);
            edit.setVisible(true);
          }
        } else {
          throw new NullPointerException();
        }
      } else {
        throw new NullPointerException();
      }
    } else {
      throw new NullPointerException();
    }
  }

  /**
   * Passes the value of getCurrentPhoneNumber, which is empty when the phone permission is
   * missing.
   */
  private final void openAddNumberScreen() {
    this.startActivity(
        AddPhoneNumberActivity.newIntent(this.getBaseContext(), this.getCurrentPhoneNumber()));
  }

  /**
   * Long-press drag is disabled, so a drag starts only when the adapter calls onStartDrag.
   */
  private final ItemTouchHelper.SimpleCallback createItemTouchCallback() {
    // Drag in all four directions, no swipe
    return (new ItemTouchHelper.SimpleCallback(51, 0) {
      @Override
      public boolean isLongPressDragEnabled() {
        return false;
      }

      @Override
      public boolean onMove(
          RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Both positions are read at move time and passed to the adapter's moveItem. Returning
        // true accepts every move, so order changes stay in the adapter until its list is posted.
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        MyPhoneNumbersActivity.this.getAdapter().moveItem(from, to);
        return true;
      }

      // Swipe directions are 0 in the constructor call, so this handler is left empty.
      @Override
      public void onSwiped(
          RecyclerView.ViewHolder viewHolder, int direction) {
      }
    });
  }

  /**
   * The two no-number views and the list always receive opposite visibility values, 0 or 8, so
   * only one side is shown at a time.
   */
  private final void applyEmptyState(boolean isNumbersEmpty) {
    View foundView = this.findViewById(R.id.noAddedNumber);
    TextView noAddedNumber = (TextView) foundView;
    foundView = this.findViewById(R.id.noAddedNumberText);
    TextView noAddedNumberText =
        (TextView) foundView;
    if (isNumbersEmpty) {
      noAddedNumber.setVisibility(0);
      noAddedNumberText.setVisibility(0);
      RecyclerView recyclerView = (RecyclerView) this.findViewCached(ViewIds.callbackNumbersRecyclerView);
      recyclerView.setVisibility(8);
    } else {
      noAddedNumber.setVisibility(8);
      noAddedNumberText.setVisibility(8);
      RecyclerView recyclerView = (RecyclerView) this.findViewCached(ViewIds.callbackNumbersRecyclerView);
      recyclerView.setVisibility(0);
    }
  }

  private final void setupRecyclerView() {
    // The starting edit mode comes from the same extra that onCreateOptionsMenu reads for the
    // menu, so the list and the menu start in step.
    boolean isEditEnabled = this.getIntent().getBooleanExtra("EXTRA_IS_EDIT_ENABLED", false);
    this.adapter.setEditMode(isEditEnabled);
    RecyclerView recyclerView = (RecyclerView) this.findViewCached(ViewIds.callbackNumbersRecyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(this.getBaseContext()));
    recyclerView = (RecyclerView) this.findViewCached(ViewIds.callbackNumbersRecyclerView);
    recyclerView.setAdapter(this.adapter);
    // Attaching the helper here links it to the same cached RecyclerView that the adapter was set
    // on.
    this.itemTouchHelper.attachToRecyclerView((RecyclerView) this.findViewCached(ViewIds.callbackNumbersRecyclerView));
  }

  /**
   * Stores the toolbar for later use by applyMenuVisibility and makes it the support action bar
   * with an up button; each getSupportActionBar result is null-checked before use.
   */
  private final void setupToolbar() {
    Toolbar moduleToolbar = this.findViewById(R.id.activity_module_toolbar);
    this.toolbar = moduleToolbar;
    if (moduleToolbar != null) {
      moduleToolbar.setTitle(R.string.my_phone_numbers);
    }

    moduleToolbar = this.toolbar;
    this.setSupportActionBar(moduleToolbar);
    ActionBar actionBar = this.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    actionBar = this.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setHomeButtonEnabled(true);
    }
  }

  /**
   * The floating button opens the same add screen as the Add menu item.
   */
  private final void setupFab() {
    ((FloatingActionButton) this.findViewCached(ViewIds.addNumberFab)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        openAddNumberScreen();
      }
    });
  }

  /**
   * Observes with this activity as the lifecycle owner. Each emission first toggles the empty
   * state, then replaces the adapter's items with the new list.
   */
  private final void observeNumbers() {
    this.callbackNumberDao.observeAll().observe(this, new Observer<List<? extends CallbackNumber>>() {
      @Override
      public final void onChanged(List<? extends CallbackNumber> list) {
        applyEmptyState(list.isEmpty());
        EditableCallbackNumbersAdapter numbersAdapter = MyPhoneNumbersActivity.this.getAdapter();
        numbersAdapter.setItems(list);
      }
    });
  }

  /**
   * Above API 26 it asks for READ_PHONE_NUMBERS, and at 26 or below for READ_PHONE_STATE. With the
   * permission it returns the value of PhoneInfo.getSimCountryCode; without it, the empty string.
   */
  private final String getCurrentPhoneNumber() {
    String phoneNumber = "";
    String permission = Build.VERSION.SDK_INT > 26 ? "android.permission.READ_PHONE_NUMBERS" : "android.permission.READ_PHONE_STATE";
    if (PermissionUtils.hasPermission(this.getBaseContext(), permission)) {
      PhoneInfo phoneInfo = PhoneInfo.INSTANCE;
      Context baseContext = this.getBaseContext();
      phoneNumber = phoneInfo.getSimCountryCode(baseContext);
    }

    return phoneNumber;
  }

  @Override
  public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
    Logger.debug(MyPhoneNumbersActivity.class.getSimpleName(), "onStartDrag()");
    // Needed because long-press drag is off: the adapter asks for the drag, and the helper starts
    // it on the given holder.
    this.itemTouchHelper.startDrag(viewHolder);
  }

  @Override
  public void onEditClick(CallbackNumber callbackNumber) {
    this.showEditDialog(callbackNumber);
  }

  @Override
  public void onBackPressed() {
    // When connected, the adapter's current order is posted before leaving; offline, the reordered
    // list is not sent at all.
    if (App.getInstance().connectionStatus.isPwConnected()) {
      EventBus.getDefault().post(new PwEvents.SetPhoneNumbers(this.adapter.getItems()));
    }

    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The layout id passed to the super constructor is applied in super.onCreate, so the views
    // exist before the setup steps run. The toolbar is set up first, then the list, the floating
    // button and the observer.
    super.onCreate(savedInstanceState);
    this.setupToolbar();
    this.setupRecyclerView();
    this.setupFab();
    this.observeNumbers();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Add, Edit and Done are wired here. Edit turns adapter edit mode on, and Done turns it off
    // and posts the list when connected.
    this.getMenuInflater().inflate(R.menu.menu_my_phone_numbers, menu);
    MenuItem add = null;
    if (menu != null) {
      add = menu.findItem(R.id.menu_item_add_number);
    }

    MenuItem edit = null;
    if (menu != null) {
      edit = menu.findItem(R.id.menu_item_edit_number);
    }

    MenuItem done = null;
    if (menu != null) {
      done = menu.findItem(R.id.menu_item_done);
    }

    if (add != null) {
      add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public final boolean onMenuItemClick(MenuItem it) {
          openAddNumberScreen();
          return true;
        }
      });
    }

    if (edit != null) {
      edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public final boolean onMenuItemClick(MenuItem it) {
          MyPhoneNumbersActivity.this.getAdapter().setEditMode(true);
          MyPhoneNumbersActivity.this.applyMenuVisibility(true);
          return true;
        }
      });
    }

    if (done != null) {
      done.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public final boolean onMenuItemClick(MenuItem it) {
          Logger.debug(MyPhoneNumbersActivity.class.getSimpleName(), "donePressed");
          MyPhoneNumbersActivity.this.getAdapter().setEditMode(false);
          MyPhoneNumbersActivity.this.applyMenuVisibility(false);
          if (App.getInstance().connectionStatus.isPwConnected()) {
            EventBus.getDefault().post(new PwEvents.SetPhoneNumbers(MyPhoneNumbersActivity.this.getAdapter().getItems()));
          }

          return true;
        }
      });
    }

    // Runs after inflation because applyMenuVisibility reads the items from the toolbar's menu,
    // and it uses the same extra as setupRecyclerView.
    this.applyMenuVisibility(this.getIntent().getBooleanExtra("EXTRA_IS_EDIT_ENABLED", false));
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Registration happens in onStart but removal only here, so events are still received while
    // the activity is stopped; the isRegistered check avoids unregistering twice.
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }

  }

  // Closes the dialog whose change was sent and is waiting for this update
  @Subscribe(
      threadMode = ThreadMode.MAIN
  )
  public final void onEvent(PwEvents.CallbackPhonesChangedEvent event) {
    // Each dialog is checked on its own, so one event can close both. A flag is cleared only when
    // its dialog was showing and has been closed.
    AlertDialog dialog = this.editDialog;
    if (dialog != null && dialog.isShowing() && this.editDialogPending) {
      dialog.dismiss();
      this.editDialogPending = false;
    }

    dialog = this.deleteDialog;
    if (dialog != null && dialog.isShowing() && this.deleteDialogPending) {
      dialog.dismiss();
      this.deleteDialogPending = false;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only item id 16908332 is acted on: it posts the adapter's items when connected, then
    // finishes. Every item returns true, so each selection counts as handled.
    if (item.getItemId() == 16908332) {
      if (App.getInstance().connectionStatus.isPwConnected()) {
        EventBus.getDefault().post(new PwEvents.SetPhoneNumbers(this.adapter.getItems()));
      }

      this.finish();
    }

    return true;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The isRegistered check lets onStart run again after a stop without registering twice.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }

  }

  @Override
  public void onDeleteClick(CallbackNumber callbackNumber) {
    this.showDeleteConfirmation(callbackNumber);
  }

  /**
   * The message embeds the number being removed. The positive button is rebound only after show,
   * because getButton has the button to return only once the dialog is shown.
   */
  private final void showDeleteConfirmation(final CallbackNumber number) {
    this.deleteDialog = (new AlertDialog.Builder(this, R.style.AlertDialog)).setTitle(R.string.really_delete_number).setMessage(this.getString(R.string.number_will_be_deleted_confirmation, number.getNumber())).setPositiveButton(R.string.delete, ConfirmDeleteListener.INSTANCE).setNegativeButton(R.string.cancel, CancelDeleteListener.INSTANCE).create();
    AlertDialog dialog = this.deleteDialog;
    if (dialog != null) {
      dialog.show();
    }

    dialog = this.deleteDialog;
    if (dialog != null) {
      // Own listener so the dialog stays open until the deletion is confirmed
      Button positiveButton = dialog.getButton(-1);
      if (positiveButton != null) {
        positiveButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick(View it) {
            // Offline, a toast appears and the dialog stays open. Online, the pending flag is set,
            // then the number and the default bus are handed to the dao's updateAsync, and onEvent
            // closes the dialog later.
            ConnectionStatus connectionStatus = App.getInstance().connectionStatus;
            if (!connectionStatus.isPwConnected()) {
              Toast.makeText(MyPhoneNumbersActivity.this.getBaseContext(), R.string.check_network_connection, Toast.LENGTH_SHORT).show();
            } else {
              MyPhoneNumbersActivity.this.setDeleteDialogPending(true);
              CallbackPhoneNumberDao dao = App.roomDb.getCallbackPhoneNumberDao();
              CallbackNumber numberToDelete = number;
              EventBus eventBus = EventBus.getDefault();
              dao.updateAsync(numberToDelete, eventBus);
            }
          }
        });
      }
    }

  }

  /**
   * Called from the delete button's listener, so onEvent knows a delete request is in flight.
   */
  public final void setDeleteDialogPending(boolean pending) {
    this.deleteDialogPending = pending;
  }

  /**
   * Called from the disk-IO runnable in showEditDialog, not from the main thread.
   */
  public final void setEditDialogPending(boolean pending) {
    this.editDialogPending = pending;
  }

  /**
   * Looks up each id once and reuses the result. A null result is stored too, but because get then
   * returns null, that id is looked up again on the next call.
   */
  public View findViewCached(int id) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }

    View view = (View)this.viewCache.get(id);
    if (view == null) {
      view = this.findViewById(id);
      this.viewCache.put(id, view);
    }

    return view;
  }

  public static final class Companion {
    /**
     * Only builds the intent; the boolean becomes EXTRA_IS_EDIT_ENABLED, which setupRecyclerView
     * and onCreateOptionsMenu read.
     */
    public final Intent createIntent(Context context, boolean isEditEnabled) {
      Intent intent = new Intent(context, MyPhoneNumbersActivity.class);
      intent.putExtra("EXTRA_IS_EDIT_ENABLED", isEditEnabled);
      return intent;
    }

    private Companion() {
    }
  }

  /**
   * The adapter, dao and touch helper are built here rather than in onCreate, and the adapter gets
   * this activity for both listener roles.
   */
  public MyPhoneNumbersActivity() {
    super(R.layout.activity_edit_phone_numbers);
    this.adapter = new EditableCallbackNumbersAdapter(this, this);
    CallbackPhoneNumberDao dao = App.roomDb.getCallbackPhoneNumberDao();
    this.callbackNumberDao = dao;
    this.itemTouchHelper = new ItemTouchHelper(this.createItemTouchCallback());
  }
}
