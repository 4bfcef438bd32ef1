/*
 * Loads favourite phone contacts from the device contacts provider and favourite directory
 * extensions from the app's databases, then shows them in FavoritesAdapter as two titled sections:
 * contacts first, then the directory. Each loader rebuilds the adapter's whole item list from both
 * cached section lists, so either one can run alone. Reloads come from a sticky
 * ReloadFavoritesEvent, received only between onResume and onPause. In picker mode, which it can
 * use when hosted by PickContactsActivity, selections go to that activity's view model, and the
 * view model's LiveData flows back into the adapter's checked state.
 */
package com.zenvavan.glocomgo.ui.phone;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.db.Favorite;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.contacts.Contact;
import com.zenvavan.glocomgo.ui.main.ExtensionInfoActivity;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.phone.FavoritesAdapter.ListEntry;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PermissionUtils;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoritesFragment extends PhoneFragment implements FavoritesAdapter.Listener {

	public static String TAG = FavoritesFragment.class.getSimpleName();
	
	private RecyclerView recyclerView;
	private TextView emptyView;
	private FavoritesAdapter adapter;
	/**
	 * Contact ids stored as favourites; used both for the provider query and to choose which popup
	 * menu item to show.
	 */
	private List<Long> favoriteIds;
	private boolean pickerMode;
	private ArrayList<String> excludeExtensions;
	private ArrayList<String> excludeContacts;
	/**
	 * Cached per section so that loadFavoriteContacts and loadDirectory can each rebuild the
	 * combined list without rerunning the other query.
	 */
	private List<ListEntry> directoryEntries;
	private List<ListEntry> favoriteEntries;
	
	public FavoritesFragment() {
		directoryEntries = new ArrayList<>();
		favoriteEntries = new ArrayList<>();
	}

	private void onSelectedContactsChanged(List selectedContacts) {
		// Hands the adapter its own ArrayList copy of the view model's list, and the setter
		// rebinds every row.
		adapter.setSelectedContacts(new ArrayList<>((List<Contact>) selectedContacts));
	}

	private void onSelectedExtensionsChanged(List selectedExtensions) {
		adapter.setSelectedExtensions(new ArrayList<>((List<Extension>) selectedExtensions));
	}

	/**
	 * Queries the phone data table for the stored favourite ids and builds one Contact entry per
	 * returned phone row, sorted by display name. A preference chooses between the normalised and
	 * the raw number column. A "Contacts" title entry is put in front only when at least one row
	 * came back.
	 */
	private void loadFavoriteContacts() {
		favoriteIds = Favorite.getContactIds(App.dbHelper.getReadableDatabase());
		boolean normalize = App.getInstance().preferences.getBoolean("NORMALIZE_CONTACT_NUMBERS", false);
		String[] projection = { Phone._ID, Phone.DISPLAY_NAME_PRIMARY, normalize ? Phone.NORMALIZED_NUMBER :
				Phone.NUMBER, Phone.TYPE, Phone.PHOTO_THUMBNAIL_URI };
		// One placeholder per id keeps the ids out of the SQL text, for example three ids give
		// "_id IN (?,?,?)" with the ids as selectionArgs.
		String selection = projection[0] + " IN (";
		
		for (int i = 0; i < favoriteIds.size(); i++) {
			selection += "?";
			if (i < favoriteIds.size() - 1) {
				selection += ",";	
			}
		}
		
		selection += ")";
		
		String[] selectionArgs = new String[favoriteIds.size()];
		
		for (int i = 0; i < selectionArgs.length; i++) {
			selectionArgs[i] = "" + favoriteIds.get(i);
		}
		
		Logger.log(TAG, "selection=" + selection + " selectionArgs=" + Arrays.asList(selectionArgs));
		
		Cursor cursor = getActivity().getContentResolver().query(Phone.CONTENT_URI, projection, selection,
				selectionArgs, Phone.DISPLAY_NAME_PRIMARY + " ASC");
		
		favoriteEntries.clear();
		
		int colContactId = cursor.getColumnIndex(projection[0]);
		int colName = cursor.getColumnIndex(projection[1]);
		int colNumber = cursor.getColumnIndex(projection[2]);
		int colType = cursor.getColumnIndex(projection[3]);
		int colAvatar = cursor.getColumnIndex(projection[4]);
	
		while (cursor.moveToNext()) {
			Contact contact = new Contact();
			contact.setId(cursor.getLong(colContactId));
			contact.setName(cursor.getString(colName));
			contact.setNumber(cursor.getString(colNumber));
			contact.setNumberLabel(AppUtils.getPhoneTypeLabel(getContext(), cursor.getInt(colType)));
			contact.setPhotoUri(cursor.getString(colAvatar));
			
			favoriteEntries.add(new ListEntry(contact));
		}
		cursor.close();
		
		Logger.log(TAG, "favorite contacts count: " + favoriteEntries.size());
		
		// The title is a real inflated View carried in a type-3 entry, so the adapter can place it
		// in a container row.
		if (favoriteEntries.size() > 0) {
			View titleView = LayoutInflater.from(getContext()).inflate(R.layout.view_section_title,
					recyclerView, false);
			((TextView)titleView.findViewById(R.id.view_section_title_name)).setText(R.string.contacts);
			
			favoriteEntries.add(0, new ListEntry(titleView));
		}
		
		// Favourites always come before directory entries in the combined list.
		adapter.getItems().clear();
		adapter.getItems().addAll(favoriteEntries);
		adapter.getItems().addAll(directoryEntries);
		adapter.notifyDataSetChanged();
		
		emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads favourite extension numbers from the local favourites table, then resolves them to
	 * full Extension records through the Room DAO. A "Directory" title entry is prepended only if
	 * any were found.
	 */
	private void loadDirectory() {
		String sql = "SELECT fav_extension FROM extensions_favorites";
		Cursor cursor = App.dbHelper.getReadableDatabase().rawQuery(sql, null);
		directoryEntries.clear();
		
		ArrayList<String> extensions = new ArrayList<>();
		
		while (cursor.moveToNext()) {
			extensions.add(cursor.getString(0));
		}
		
		App.getInstance();
		List<Extension> favorites = App.database.getExtensionDao().findByExtensions(extensions);
		
		for (Extension extension : favorites) {
			directoryEntries.add(new ListEntry(extension));
		}
		
		if (directoryEntries.size() > 0) {
			View titleView = LayoutInflater.from(getContext()).inflate(R.layout.view_section_title,
					recyclerView, false);
			((TextView)titleView.findViewById(R.id.view_section_title_name)).setText(R.string.directory);
			
			directoryEntries.add(0, new ListEntry(titleView));
		}
		
		adapter.getItems().clear();
		adapter.getItems().addAll(favoriteEntries);
		adapter.getItems().addAll(directoryEntries);

		// Only in picker mode: follows the host's selected contacts and extensions for the life of
		// the view, and passes the exclusion lists to the adapter. Outside picker mode the adapter
		// keeps its initial empty exclusion lists.
		if (pickerMode) {
			FragmentActivity activity = getActivity();
			if (activity instanceof PickContactsActivity) {
				PickContactsActivity pickContactsActivity = (PickContactsActivity) activity;
				pickContactsActivity.getViewModel().getContacts()
						.observe(getViewLifecycleOwner(), (contacts) -> onSelectedContactsChanged(contacts));
				pickContactsActivity.getViewModel().getExtensions()
						.observe(getViewLifecycleOwner(), (selectedExtensions) -> onSelectedExtensionsChanged(selectedExtensions));
			}

			adapter.setExcludedExtensions(excludeExtensions);
			adapter.setExcludedContacts(excludeContacts);
		}

		adapter.notifyDataSetChanged();
		cursor.close();
		
		emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * The argument keys here have to match the ones read back in onActivityCreated.
	 */
	public static FavoritesFragment newInstance(boolean pickerMode, ArrayList<String> excludeExtensions,
												ArrayList<String> excludeContacts) {
		FavoritesFragment fragment = new FavoritesFragment();

		Bundle args = new Bundle();
		args.putBoolean("EXTRA_PICKER_MODE", pickerMode);
		args.putStringArrayList("EXTRA_EXCLUDE_EXTENSIONS", excludeExtensions);
		args.putStringArrayList("EXTRA_EXCLUDE_CONTACTS", excludeContacts);

		fragment.setArguments(args);

		return fragment;
	};
	
	/**
	 * Request code 100 is the value onRequestPermissionsResult checks. If a rationale is due, the
	 * request is only made from the dialog's OK button.
	 */
	private void requestContactsPermission() {
		if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
			String appName = getString(R.string.app_name);
			showPermissionRationale(getString(R.string.rationale_read_contacts_, appName));
		} else {
			requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, 100);
		}
	}
	
	private void showPermissionRationale(String rationale) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialog);
		
		builder.setTitle(R.string.permission_needed);
		builder.setMessage(rationale);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FavoritesFragment.this.requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, 100);
			}
		});

		builder.setNegativeButton(R.string.cancel, null);

		builder.show();
	}

	@Override
	public void onPause() {
		Logger.log(TAG, "onPause");
		// The bus subscription spans onResume to onPause, so reload events are handled only while
		// the fragment is in the foreground.
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Override
	public void onExtensionInfoRequested(Extension extension) {
		Intent intent = new Intent(getActivity(), ExtensionInfoActivity.class);
		intent.putExtra("ContactInfoActivity.EXTRA_EXTENSION", extension);
		startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Logger.log(TAG, "onRequestPermissionsResult");

		// Once contacts access is granted, loads the contacts section and, if the service exists,
		// refreshes avatars in recent calls.
		if (requestCode == 100) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				loadFavoriteContacts();

				App mainApp = App.getInstance();

				if (mainApp.pwService != null){
					mainApp.pwService.updateRecentCallsAvatars();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.log(TAG, "onResume");
		EventBus.getDefault().register(this);
	}

	@Override
	public void onContactSelectionChanged(Contact contact, boolean selected) {
		FragmentActivity activity = getActivity();
		if (activity instanceof PickContactsActivity) {
			PickContactsActivity pickContactsActivity = (PickContactsActivity) activity;

			if (selected) {
				pickContactsActivity.getViewModel().removeContact(contact);
				pickContactsActivity.getViewModel().removeBaseContact(contact);
			} else {
				pickContactsActivity.getViewModel().addContact(contact);
				pickContactsActivity.getViewModel().addBaseContact(contact);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.log(TAG, "onSaveInstanceState");
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.log(TAG, "onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.log(TAG, "onStop");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.log(TAG, "onViewCreated");
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		Logger.log(TAG, "onViewStateRestored");
	}

	@Override
	public void onExtensionSelected(Extension extension, boolean selected) {
		FragmentActivity activity = getActivity();
		if (activity instanceof PickContactsActivity) {
			PickContactsActivity pickContactsActivity = (PickContactsActivity) activity;

			if (selected) {
				pickContactsActivity.getViewModel().removeExtension(extension);
				pickContactsActivity.getViewModel().removeBaseContact(extension);
			} else {
				pickContactsActivity.getViewModel().addExtension(extension);
				pickContactsActivity.getViewModel().addBaseContact(extension);
			}
		}
	}

	@Override
	public void onContactMenuRequested(final Contact contact, View anchor) {
		PopupMenu popup = new PopupMenu(getContext(), anchor);
		popup.getMenuInflater().inflate(R.menu.list_item_phone_contact_popup, popup.getMenu());
		
		MenuItem addToFavoritesItem = popup.getMenu().findItem(R.id.list_item_phone_contact_popup_add_to_favorites);
		MenuItem removeFromFavoritesItem = popup.getMenu().findItem(R.id.list_item_phone_contact_popup_remove_from_favorites);
		
		if (favoriteIds.contains(contact.getId())) {
			addToFavoritesItem.setEnabled(false);
			addToFavoritesItem.setVisible(false);
		} else {
			removeFromFavoritesItem.setEnabled(false);
			removeFromFavoritesItem.setVisible(false);
		}
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.list_item_phone_contact_popup_add_to_favorites:
						Favorite.insert(new Favorite(contact.getId() + ""), App.dbHelper.getWritableDatabase());
						EventBus.getDefault().post(new ReloadFavoritesEvent());
						return true;
						
					case R.id.list_item_phone_contact_popup_remove_from_favorites:
						Favorite.delete(contact.getId() + "", App.dbHelper.getReadableDatabase());
						EventBus.getDefault().post(new ReloadFavoritesEvent());
						return true;
				}
				
				return false;
			}
		});
		
		popup.show();
	}

	@Override
	public void onContactCallRequested(Contact contact) {
		startActivity(OngoingCallActivity.createMakeCallIntent(getActivity(), contact.getNumber(), contact.getName(), false));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// recyclerView must already exist from onCreateView at this point. Without arguments,
		// picker mode stays false and the exclusion lists stay null.
		super.onActivityCreated(savedInstanceState);
		Logger.log(TAG, "onActivityCreated");
		if (getArguments() != null) {
			pickerMode = getArguments().getBoolean("EXTRA_PICKER_MODE");
			excludeExtensions = getArguments().getStringArrayList("EXTRA_EXCLUDE_EXTENSIONS");
			excludeContacts = getArguments().getStringArrayList("EXTRA_EXCLUDE_CONTACTS");
		}
		
		Logger.log(TAG, "excludeExtensions=" + excludeExtensions);
		adapter = new FavoritesAdapter(getActivity(), this);
		// Set before the adapter is attached, because the row layout is chosen when holders are
		// created.
		adapter.setSelectionMode(pickerMode);
		recyclerView.setAdapter(adapter);
		setHasOptionsMenu(true);
		
		if (PermissionUtils.hasPermission(getContext(), Manifest.permission.READ_CONTACTS)) {
			loadFavoriteContacts();
		} else {
			requestContactsPermission();
		}
		
		// Directory favourites load even when contacts access is missing or still being requested.
		loadDirectory();
	}

	@Override
	public void onExtensionCallRequested(Extension extension) {
		startActivity(OngoingCallActivity.createMakeCallIntent(getActivity(), extension.getExtension(), extension.getName(), false));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(TAG, "onCreate");
	}
	
	/**
	 * Runs on the main thread because it touches the adapter and views. Contacts are skipped if the
	 * permission has been revoked; directory favourites always reload. A change made on another
	 * screen (extension info) arrives sticky, when this fragment resumes.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onEvent(ReloadFavoritesEvent event) {
		Logger.log(TAG, "onEvent ReloadFavoritesEvent");
		// Removing the sticky event stops it from being delivered again on the next register in
		// onResume.
		EventBus.getDefault().removeStickyEvent(event);
		
		if (PermissionUtils.hasPermission(getContext(), Manifest.permission.READ_CONTACTS)) {
			loadFavoriteContacts();
		}
		loadDirectory();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.log(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
		// Both views are cached here for the loaders, which use them to place section titles and
		// to toggle the empty message.
		recyclerView = rootView.findViewById(R.id.fragment_favorites_recycler);
		
		emptyView = rootView.findViewById(R.id.empty_view);
		emptyView.setText(R.string.no_favorites);
		
		return rootView;
	}
	
	/**
	 * Marker event with no data; posting it asks a resumed FavoritesFragment to reload both
	 * sections.
	 */
	public static class ReloadFavoritesEvent  {}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.log(TAG, "onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.log(TAG, "onDetach");
	}
}
