/*
 * Shows the device's phone contacts in a RecyclerView, fed by a CursorLoader that filters Phone
 * rows by a name-or-number LIKE search and sorts them by display name. onCreateView binds the list
 * and empty views. onActivityCreated then reads the arguments, builds the adapter, attaches the
 * activity-scoped SelectionViewModel, registers with EventBus, and either starts loader 0 or asks
 * for READ_CONTACTS; a granted result starts the same loader. Each change to the search text
 * restarts the loader, which rebuilds the query in onCreateLoader. In picker or multi-select mode,
 * taps toggle contacts in the view model; otherwise a popup adds or removes favorites and posts a
 * reload event.
 */
package com.zenvavan.glocomgo.ui.contacts;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.db.Favorite;
import com.zenvavan.glocomgo.ui.BaseDrawerActivity;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.main.SelectionViewModel;
import com.zenvavan.glocomgo.ui.phone.FavoritesFragment;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PermissionUtils;
import com.telcoswitch.callswitchcommunicator6.R;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own search listener, adapter callback target and loader callback, so all three feed
 * the same adapter and query field.
 */
public class ContactsFragment extends Fragment implements
		SearchView.OnQueryTextListener, ContactsAdapter.ContactsAdapterListener, LoaderManager.LoaderCallbacks<Cursor> {
	public static final String		TAG = ContactsFragment.class.getSimpleName();

	/**
	 * Key in the fragment's private preferences file, which is named after TAG.
	 */
	private static String			GRID_PREFS_KEY = "PREFS_GRID_ON";

	/**
	 * Filled from the arguments in onActivityCreated; when there are no arguments, it stays false.
	 */
	private boolean					multiSelect;
	/**
	 * In picker mode, the popup menu is disabled and the selection is mirrored from the view model
	 * into the adapter.
	 */
	private boolean					pickerMode;
	/**
	 * Defaults to false, because newInstance never writes EXTRA_ONLY_ONE_CONTACT and the read in
	 * onActivityCreated falls back to false.
	 */
	private boolean					onlyOneContact =  false;

	private App app;
	private SharedPreferences		prefs;

	private RecyclerView			recyclerView;
	private ContactsAdapter			adapter;

	/**
	 * Starts empty, so the first load binds "%%" and matches every row whose name or number is
	 * non-null.
	 */
	private String					query = "";
	private MenuItem				searchItem;
	TextView 						emptyView;

	// CursorLoader which will hold the contacts cursor and query parameters
	private CursorLoader	cursorLoader;

	/**
	 * Set in onActivityCreated; until then it is null, and onItemSelectionToggled then changes
	 * nothing and returns false.
	 */
	private SelectionViewModel viewModel = null;

	/**
	 * Observer for the view model's contact list; it hands the adapter a new ArrayList copy rather
	 * than the LiveData's own list.
	 */
	private void updateFavorites(List<Contact> contacts) {
		adapter.setSelectedContacts(new ArrayList<>(contacts));
	}

	/**
	 * The returned fragment has no EXTRA_ONLY_ONE_CONTACT entry, so single-contact mode is off.
	 */
	public static ContactsFragment newInstance(@Nullable ArrayList<String> local, boolean multiSelection, boolean pickerMode) {
		ContactsFragment fragment = new ContactsFragment();

		Bundle args = new Bundle();
		args.putStringArrayList("EXTRA_EXCLUDE_EXTENSIONS", local);
		args.putBoolean("EXTRA_MULTI_SELECT", multiSelection);
		args.putBoolean("EXTRA_PICKER_MODE", pickerMode);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * With onlyOneContact true, the first contact added returns the selection to
	 * PickContactsActivity at once.
	 */
	public static ContactsFragment newInstanceWithOneContact(@Nullable ArrayList<String> local, boolean multiSelection, boolean pickerMode, boolean onlyOneContact) {
		ContactsFragment fragment = new ContactsFragment();

		Bundle args = new Bundle();
		args.putStringArrayList("EXTRA_EXCLUDE_EXTENSIONS", local);
		args.putBoolean("EXTRA_MULTI_SELECT", multiSelection);
		args.putBoolean("EXTRA_PICKER_MODE", pickerMode);
		args.putBoolean("EXTRA_ONLY_ONE_CONTACT", onlyOneContact);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Refreshes only the adapter's favorite IDs from the database; the contacts cursor is left as
	 * it is.
	 */
	private void reloadContacts() {
		Logger.d(TAG, "reloadContacts");
		adapter.setFavorites(Favorite.getAll(App.dbHelper.getReadableDatabase()));
	}

	/**
	 * Request code 100 must match the check in onRequestPermissionsResult, or a grant would never
	 * start the loader.
	 */
	private void requestContactsPermission() {
		Logger.d(TAG, "requestPermission");

		if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
			String append = getString(R.string.rationale_read_contacts_,  getString(R.string.app_name));

			showPermissionRationale(append);
		} else {
			requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS }, 100);
		}
	}

	/**
	 * Does nothing unless the host is PickContactsActivity.
	 */
	private void notifyPickerActivity() {
		// If returned to picker activity.
		FragmentActivity activity = getActivity();
		if (activity instanceof PickContactsActivity) {
			((PickContactsActivity)activity).returnSelection();
		}
	}

	private void showPermissionRationale(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialog);
		builder.setTitle(R.string.permission_needed);
		builder.setMessage(message);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// If the fragment was detached while the dialog was open, pressing OK sends no
				// request.
				final AppCompatActivity activity = (AppCompatActivity) getActivity();

				if (activity != null) {
					requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS }, 100);
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Returns true only when the contact was newly added; a removal, or a missing view model,
	 * returns false. In single-contact mode, addBaseContact is skipped and the selection goes
	 * straight back to the picker. The expanded search view is then collapsed and the picker's
	 * invite button is refreshed.
	 */
	@Override
	public boolean onItemSelectionToggled(Contact contact) {
		boolean itemSelected = false;

		if (this.viewModel != null) {
			if (!this.viewModel.containsContact(contact)) {
				this.viewModel.addContact(contact);

				if(onlyOneContact)
					notifyPickerActivity();
				else {
					viewModel.addBaseContact(contact);
				}

				itemSelected = true;
			}
			else {
				this.viewModel.removeContact(contact);

				viewModel.removeBaseContact(contact);
			}
		}

		if(searchItem != null)
			if(searchItem.isActionViewExpanded()) {
				searchItem.collapseActionView();
			}

		FragmentActivity activity = getActivity();

		// Check for invite button.
		if(activity instanceof PickContactsActivity) {
			((PickContactsActivity)activity).updateInviteButton();
		}

		return itemSelected;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Logger.d(TAG, "onRequestPermissionsResult");

		// Only request code 100 is handled; an interrupted request delivers an empty grantResults,
		// which the length check treats as a denial.
		if (requestCode != 100)
			return;
		// Received permission result for reading contacts permission.
		// Check if the only required permission has been granted
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Initialize the loader to start displaying contacts
			getLoaderManager().initLoader(0, null, this);

			// Set new contacts after permissions are enabled.
			if (App.getInstance().pwService != null)
				App.getInstance().pwService.updateRecentCallsAvatars();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) { }

	/**
	 * Favorites may have changed in another screen, so they are reloaded on each resume; the
	 * adapter already exists because onActivityCreated runs before onResume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.d(TAG, "onResume");
		adapter.setFavorites(Favorite.getAll(App.dbHelper.getReadableDatabase()));
	}
	// LoaderManager.LoaderCallbacks START
	@Override
	public void onLoadFinished(@NonNull androidx.loader.content.Loader<Cursor> loader, Cursor data) {
		// Checks for List of already added contacts. Used if user return from name search.
		if(this.pickerMode) {
			// Get the list of current contacts.
			FragmentActivity activity = getActivity();

			// Repopulate adapter with selected contacts.
			if(activity instanceof PickContactsActivity) {
				// A restarted loader delivers a fresh cursor, so the picker's current selection is
				// applied again to keep the checked rows after a search.
				List<Contact> list = ((PickContactsActivity) activity).getViewModel().getContacts().getValue();
				if (list != null) {
						adapter.setSelectedContacts(new ArrayList<>(list));
					}
			}
		}

		// Update the empty state if cursor empty.
		emptyView.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
		// Swap the new cursor in.  (The framework will take care of closing the
		// old cursor once we return.)
		adapter.swapCursor(data);
	}
	// Creates a CursorLoader with filter for searching contact by name or number
	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Check for normalized numbers.
		final String numberTag;
		// This flag picks the number column for both the projection and the WHERE clause, so the
		// search always matches against the column that is displayed.
		if (App.getInstance().preferences.getBoolean("NORMALIZE_CONTACT_NUMBERS", false)) {
			numberTag = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER;
		} else {
			numberTag = ContactsContract.CommonDataKinds.Phone.NUMBER;
		}
		// Specify the columns we need.
		// Query for all device contacts that has phone number added.
		String[] projection = new String[] {
			ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY, numberTag, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
		};

		// Keeps the adapter in step with the query that this cursor will reflect.
		adapter.setQuery(query);
		// We will make the search based on this query.
		String select = (ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY + " LIKE ?" + " OR " + numberTag + " LIKE ?");
		// Example: query "ann" binds "%ann%" to both placeholders, so a name like "Joanna"
		// matches. The arguments are bound rather than concatenated, but a "%" or "_" typed by the
		// user still acts as a wildcard.
		String[] selectArgs = { "%" + query + "%", "%" + query + "%" };
		// Initialize the loader to list all contacts.
		cursorLoader = new CursorLoader(getActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, select, selectArgs,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY + " ASC");

		// Also kept in the field; the LoaderManager owns its lifecycle.
		return cursorLoader;
	}

	/**
	 * Called from the SearchKeyEvent handler; it does nothing until onCreateOptionsMenu has set
	 * searchItem.
	 */
	public void toggleSearch() {
		if (searchItem == null)
			return;
		if(searchItem.isActionViewExpanded()) {
			searchItem.collapseActionView();
		} else {
			searchItem.expandActionView();
		}
	}
	// If current list of contacts is removed.
	@Override
	public void onLoaderReset(@NonNull androidx.loader.content.Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is about to close.
		adapter.swapCursor(null);
	}
	// LoaderManager.LoaderCallbacks END
	@Override
	public void showItemPopup(final Contact contact, View v) {
		// Favorites editing is offered only in plain browsing mode; in picker or multi-select mode
		// a long press shows nothing.
		if (!multiSelect && !pickerMode) {
			PopupMenu popup = new PopupMenu(getContext(), v);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.list_item_phone_contact_popup, popup.getMenu());

			final MenuItem aftf = popup.getMenu().findItem(R.id.list_item_phone_contact_popup_add_to_favorites);
			final MenuItem rmff = popup.getMenu().findItem(R.id.list_item_phone_contact_popup_remove_from_favorites);

			// Favorites are keyed by contact ID, so exactly one of the two items stays visible:
			// remove for a favorite, add otherwise.
			if (adapter.getFavorites().contains(contact.getContactId())) {
				aftf.setEnabled(false);
				aftf.setVisible(false);
			} else {
				rmff.setEnabled(false);
				rmff.setVisible(false);
			}

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
					case R.id.list_item_phone_contact_popup_add_to_favorites:
						// -----------------------------------------------------
						Favorite.insert(new Favorite("" + contact.getContactId()), App.dbHelper.getWritableDatabase());
						// After the insert, the local list is refreshed and a reload event is
						// posted; this fragment is itself subscribed, so onEvent reloads its
						// favorites once more.
						adapter.setFavorites(Favorite.getAll(App.dbHelper.getReadableDatabase()));
						org.greenrobot.eventbus.EventBus.getDefault().post(new FavoritesFragment.ReloadFavoritesEvent());

						return true;

					case R.id.list_item_phone_contact_popup_remove_from_favorites:
						// -----------------------------------------------------

						Favorite.delete("" + contact.getContactId(), App.dbHelper.getReadableDatabase());
						// Same refresh and broadcast as the add branch, so the favorites screen
						// shows the removal.
						adapter.setFavorites(Favorite.getAll(App.dbHelper.getReadableDatabase()));
						org.greenrobot.eventbus.EventBus.getDefault().post(new FavoritesFragment.ReloadFavoritesEvent());

						return true;
					default:
						return false;
					}
				}
			});

			popup.show();
		}
	}

	@Override
	public void startCall(Contact contact) {
		Intent intent = OngoingCallActivity.createMakeCallIntent(getActivity(), contact.getNumber(), contact.getName(), false);
		startActivity(intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Requires the fragment to be attached; getActivity() is not null-checked here.
		app = (App) getActivity().getApplicationContext();
		prefs = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);

		// The flags must be read before the adapter is built, because the adapter gets them right
		// away.
		if (getArguments() != null) {
			multiSelect = getArguments().getBoolean("EXTRA_MULTI_SELECT");
			pickerMode = getArguments().getBoolean("EXTRA_PICKER_MODE");
			onlyOneContact = getArguments().getBoolean("EXTRA_ONLY_ONE_CONTACT", false);
		}

		// Just keep false to force the default.
		boolean gridPreference = prefs.getBoolean(GRID_PREFS_KEY, false);

		// Built with a null cursor; rows appear only once onLoadFinished swaps the first cursor
		// in.
		adapter = new ContactsAdapter(getActivity(), this, null, onlyOneContact);
		adapter.setMultiSelect(multiSelect);
		adapter.setPickerMode(pickerMode);

		// Get Holder ViewModel and configure contact observer
		SelectionViewModel viewModel = new ViewModelProvider(this.requireActivity()).get(SelectionViewModel.class);
		this.viewModel = viewModel;

		// Observe selected contacts only in picker mode.
		if(this.pickerMode) {
			// Bound to the view lifecycle, so the observer is removed when this fragment's view is
			// destroyed.
			viewModel.getContacts().observe(this.getViewLifecycleOwner(), this::updateFavorites);
		}

		// recyclerView was set in onCreateView, which runs before this method.
		recyclerView.setAdapter(adapter);
		setHasOptionsMenu(true);

		// Register for EventBus events
		if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this))
			org.greenrobot.eventbus.EventBus.getDefault().register(this);
		// Initialize the loader with a special ID and the defined callbacks
		// only if the contacts permission is granted.

		boolean status = PermissionUtils.hasPermission(getContext(), Manifest.permission.READ_CONTACTS);
		// Loader ID 0 is shared with restartLoader in the query callbacks and with
		// onRequestPermissionsResult.
		Logger.d(TAG, "READ_CONTACTS granted: " + status);

		if (status) {
			// Initialize CursorLoader for contacts.
			getLoaderManager().initLoader(0, null, this);
		} else {
			requestContactsPermission();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		FragmentActivity activity = getActivity();

		// The picker adds its own items before the contacts menu is inflated.
		if(activity instanceof PickContactsActivity) {
			((PickContactsActivity)activity).setupMenu(menu);
		}

		inflater.inflate(R.menu.contacts, menu);

		searchItem = menu.findItem(R.id.menu_contacts_search);
		// The cast needs the search item's action view to be the AppCompat SearchView.
		final SearchView searchView = (SearchView) searchItem.getActionView();
		// Set query listener.
		searchView.setOnQueryTextListener(this);

		if(pickerMode) {
			// Returning true from both callbacks lets the expand or collapse go ahead; the picker
			// hides its selected numbers while searching and refreshes the invite button
			// afterwards.
			searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					Logger.d(TAG, "HIDE MENU ACTION");
					FragmentActivity activity = getActivity();

					// Check for invite button.
					if (activity instanceof PickContactsActivity) {
						((PickContactsActivity)activity).updateInviteButton();
					}
					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					Logger.d(TAG, "SHOW MENU ACTION");

					FragmentActivity activity = getActivity();

					if(activity instanceof PickContactsActivity) {
						((PickContactsActivity)activity).hideSelectedNumbers();
					}
					return true;
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Delivered on the main thread because the handler touches the adapter.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(FavoritesFragment.ReloadFavoritesEvent event) {
		Logger.d(TAG, "onEvent FavoritesFragment.ReloadFavoritesEvent");
		reloadContacts();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BaseDrawerActivity.SearchKeyEvent event) {
		Logger.d(TAG, "onEvent SearchButtonClickedEvent");
		toggleSearch();
	}

	/**
	 * Every keystroke restarts the loader; without the permission, the text is still stored and
	 * used by a later initLoader.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		query = newText;

		if (PermissionUtils.hasPermission(getContext(), Manifest.permission.READ_CONTACTS)) {
			getLoaderManager().restartLoader(0, null, this);
		}

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		this.query = query;

		if (PermissionUtils.hasPermission(getContext(), Manifest.permission.READ_CONTACTS)) {
			getLoaderManager().restartLoader(0, null, this);
		}

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the FragmentManager attaches the returned view
		// itself.
		View view = inflater.inflate(R.layout.fragment_contacts, container, false);

		View fragmentContactsRoot = view.findViewById(R.id.fragment_contacts_root);

		recyclerView = view.findViewById(R.id.fragment_contacts_recycler);
		emptyView = view.findViewById(R.id.fragment_contacts_empty_view);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the isRegistered guard in onActivityCreated, which avoids EventBus throwing
		// on a second register when the view is recreated.
		org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
	}
}
