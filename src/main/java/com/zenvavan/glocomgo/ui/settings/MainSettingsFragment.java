/*
 * Builds the main settings menu as a list of items, each created with a numeric id, and sends a
 * tap on an item to a sub-screen, an activity or a feedback dialog according to that id. The two
 * factory methods each store one flag in the arguments. onCreate reads those flags and caches the
 * host activity and the application. onCreateView finds the list view, which onActivityCreated
 * then fills. If a flag is set, onActivityCreated also opens the general sub-settings screen or
 * the feedback dialog straight away.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.Limits;
import com.zenvavan.glocomgo.ui.UpdateActivity;
import com.zenvavan.glocomgo.ui.chat.feedback.FeedbackDialogFragment;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.MyPhoneNumbersActivity;
import com.zenvavan.glocomgo.ui.settings.feedbackform.AdvancedFeedbackDialogFragment;
import com.zenvavan.glocomgo.ui.settings.licences.LicencesActivity;
import com.zenvavan.glocomgo.ui.settings.SettingsItem;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MainSettingsFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Log tag for every Logger call in this class.
	 */
	public static final String TAG = MainSettingsFragment.class.getSimpleName();
	/**
	 * Argument keys written by the factory methods and read back in onCreate.
	 */
	private static final String EXTRA_SHOW_GENERAL = "EXTRA_SHOW_GENERAL";
	private static final String EXTRA_SHOW_FEEDBACK = "EXTRA_SHOW_FEEDBACK";

	/**
	 * Set in onCreateView, which must run before onActivityCreated attaches the adapter to it.
	 */
	private ListView listView;
	private SettingsAdapter adapter;

	App app;
	/**
	 * Cast in onCreate, so the host must be an AppCompatActivity; later used as the context for
	 * the adapter and the launched screens.
	 */
	AppCompatActivity activity;
	private boolean showGeneralSettings;
	private boolean showFeedbackSettings = false;

    /**
     * Chooses which feedback dialog to show. Does nothing when getContext() yields null.
     */
    private void showFeedbackDialog() {
		Context context = getContext();
		if (context != null) {
			// Casting the context assumes it is an AppCompatActivity; any other context would
			// throw ClassCastException here.
			FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
			String serverAddress = App.getInstance().profile.getServerAddress();
			// The advanced form opens only when both conditions hold: Limits.maxRetries is exactly
			// 0 and the server address equals "pbx.example". For example, maxRetries 3 with that
			// address still gets the plain dialog. Objects.equals also copes with a null address.
			if (Limits.maxRetries == 0 && Objects.equals(serverAddress, "pbx.example")) {
				AdvancedFeedbackDialogFragment advancedFeedbackDialogFragment = new AdvancedFeedbackDialogFragment();
				advancedFeedbackDialogFragment.show(fragmentManager, "MainSettingsFragment");
			} else {
                FeedbackDialogFragment fragment = new FeedbackDialogFragment();
                fragment.show(fragmentManager, "MainSettingsFragment");
			}
		}
	}

	/**
	 * Returns a fragment that opens the feedback dialog as soon as its activity is created.
	 */
	public static MainSettingsFragment newFeedbackInstance() {
		Bundle b = new Bundle();
		b.putBoolean(EXTRA_SHOW_FEEDBACK, true);
		MainSettingsFragment f = new MainSettingsFragment();
		f.setArguments(b);
		return f;
	}

	/**
	 * Returns a fragment that opens the general settings sub-screen as soon as its activity is
	 * created.
	 */
	public static MainSettingsFragment newGeneralInstance() {
		Bundle b = new Bundle();
		b.putBoolean(EXTRA_SHOW_GENERAL, true);
		MainSettingsFragment f = new MainSettingsFragment();
		f.setArguments(b);
		return f;
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(TAG, "[onResume]");
		Logger.info(TAG, "phone number loaded");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.debug(TAG, "onActivityCreated");

		adapter = new SettingsAdapter(activity);

		// The list order sets the display order, while the ids are out of sequence. onItemClick
		// dispatches on the id, not the position, so items can be reordered without changing the
		// switch.
		List<SettingsItem> list = new ArrayList<SettingsItem>();

		list.add(new SettingsItem(0, getString(R.string.prefs_general),
				getString(R.string.prefs_general_summary), R.drawable.sht_ic_settings_blue));

		list.add(new SettingsItem(12, getString(R.string.security_settings_item),
				getString(R.string.security_settings_item_summary), R.drawable.ic_security));

		list.add(new SettingsItem(11, getString(R.string.my_phone_numbers),
				getString(R.string.add_or_edit_phone_numbers), R.drawable.ic_bulleted));

		list.add(new SettingsItem(1, getString(R.string.callback),
				getString(R.string.callback_summary), R.drawable.ic_callback));

		list.add(new SettingsItem(2, getString(R.string.prefs_profile),
				getString(R.string.prefs_profile_summary), R.drawable.ic_profile_blue));

		list.add(new SettingsItem(3, getString(R.string.prefs_sounds),
				getString(R.string.prefs_sounds_summary), R.drawable.sht_ic_sounds));

		list.add(new SettingsItem(4, getString(R.string.prefs_info),
				getString(R.string.prefs_info_summary), R.drawable.sht_ic_about));

		list.add(new SettingsItem(9, getString(R.string.prefs_licences),
				getString(R.string.prefs_licences_summary), R.drawable.sht_ic_licences));

		// These texts are literals rather than string resources, so they are not translated.
		list.add(new SettingsItem(10, "Storage and Media", "Clear storage, schedule storage clearing etc", R.drawable.ic_baseline_storage));


		list.add(new SettingsItem(5, getString(R.string.feedback),
				getString(R.string.feedback_summary), R.drawable.sht_ic_send_feedback));

		adapter.setItems(list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// list.get(0) relies on the general item (id 0) being added first; moving it would open a
		// different sub-screen.
		if (showGeneralSettings) {
			SubSettingsActivity.launch(activity, list.get(0));
		}

		if(showFeedbackSettings) {
			showFeedbackDialog();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");
		activity = (AppCompatActivity) getActivity();
		app = (App) activity.getApplication();
		// With no arguments both flags stay false and the menu simply shows.
		if(getArguments() != null) {
			showGeneralSettings = getArguments().getBoolean(EXTRA_SHOW_GENERAL);
			showFeedbackSettings = getArguments().getBoolean(EXTRA_SHOW_FEEDBACK);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Gets the SettingsItem object itself, so the id it was built with decides the action
		// whatever its position.
		SettingsItem item = (SettingsItem) parent.getItemAtPosition(position);

		// dispatch on the id the clicked item was created with
		switch (item.getId()) {
		case 4: // about
			startActivity(AboutActivity.createIntent(activity));
			break;

		// These ids share the generic sub-settings screen, which receives the whole item to know
		// what to show.
		case 0:
		case 3:
		case 8:
		case 10:
		case 12:
			SubSettingsActivity.launch(activity, item);
			break;

		case 2: // profile
			startActivity(ProfileActivity.createIntent(activity));
			break;

		case 5: // feedback
			showFeedbackDialog();
			break;

		case 1: // callback
			startActivity(CountryAndPhoneActivity.newIntent(activity));
			break;

		case 7:
			UpdateActivity.start(getActivity());
			break;

		case 9: // licences
			startActivity(LicencesActivity.LAUNCHER.createIntent(activity));
			break;

        case 11: // my phone numbers
            startActivity(MyPhoneNumbersActivity.companion.createIntent(activity, false));
            break;

		// Ids with no case are ignored.
		default:
			return;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug(TAG, "onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View root = inflater.inflate(R.layout.fragment_main_settings, container, false);
		listView = root.findViewById(R.id.fragment_main_settings_list);
		return root;
	}
}
