/*
 * Shows the call history for one number, taken from the EXTRA_RECENT_NUMBER extra, with call,
 * chat, add-contact and delete actions. onCreate binds views, sets up the list and the toolbar,
 * then observes the view model's records for that number. Each delivery runs onRecordsLoaded,
 * which fills the header, avatar, buttons and add-to-contact item from the first record and gives
 * the whole list to the adapter. isKnownExtension and isActiveConference are set once in onCreate
 * and decide which actions appear. While resumed, the activity listens on EventBus for presence
 * events to refresh the avatar's presence icon.
 */
package com.zenvavan.glocomgo.ui.phone.recent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.Chat;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.roomdb.Recent;
import com.zenvavan.glocomgo.ui.chat.ChatActivity;
import com.zenvavan.glocomgo.ui.main.ExtensionInfoActivity;
import com.zenvavan.glocomgo.ui.phone.LineDividerDecoration;
import com.zenvavan.glocomgo.ui.phone.call.CallbackDialogs;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecentInfoActivity extends AppCompatActivity {

    /**
     * Comes from the EXTRA_ACTIVE_CONFERENCE extra; when true, the call button joins the
     * conference instead of dialing.
     */
    private boolean isActiveConference;
    /**
     * True when recentNumber is a key of the app's extensions map; it gates chat, the extension
     * info screen and presence.
     */
    private boolean isKnownExtension;
    private ContactIconView avatarView;
    private TextView nameView;
    private TextView extensionView;
    private ImageButton callButton;
    private RecyclerView recyclerView;
    private RecentInfoAdapter adapter;
    private ImageButton chatButton;
    private RecentViewModel viewModel;
    /**
     * Null when the extra is missing, which stops deletion and the single-extension presence
     * event.
     */
    private String recentNumber;
    private Toolbar toolbar;

    private void onChatButtonClick(Recent recent, View view) {
        openChat(view, recent.getNumber());
    }

    private void onAvatarClick(Recent record, View view) {
        openExtensionInfo(view, record);
    }

    private void onDeleteConfirmed(DialogInterface dialogInterface, int i) {
        deleteHistoryAndFinish();
    }

    /**
     * Runs on every list the view model delivers. A null or empty list, or a null first entry,
     * leaves the screen unchanged. Only the first record feeds the header: for three calls, just
     * records.get(0)'s name and number appear above the list of all three.
     */
    private void onRecordsLoaded(List<Recent> records) {
        if (records == null || records.size() <= 0) {
            return;
        }

        Recent recent = records.get(0);
        if (recent == null) {
            return;
        }

        bindAvatar(recent);

        // An empty name hides the name row, so only the number shows.
        if (!recent.getName().isEmpty()) {
            nameView.setText(recent.getName());
            nameView.setVisibility(View.VISIBLE);
        } else {
            nameView.setVisibility(View.GONE);
        }

        extensionView.setText(recent.getNumber());

        setupButtons(recent);
        updateAdapter(records);
        setupAddToContactMenu(recent);
    }

    private boolean startAddToContact(Recent recent) {
        // Request code 513 ties the insert-contact result back to onActivityResult.
        startActivityForResult(InsertContactUtil.INSTANCE.createInsertIntent(recent.getNumber()),
                513);
        return true;
    }

    private void onNavigateBack(View view) {
        finish();
    }

    private void startCall(View view, String number, String name) {

        Context context = getBaseContext();
        if (context == null) {
            return;
        }

        // For an active conference the click joins it, and number and name go unused.
        if (isActiveConference) {
            startConference(context);
            return;
        }

        Intent intent = OngoingCallActivity.createMakeCallIntent(context, number, name, false);
        // Starting from the base context rather than the activity requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void openChat(View view, String number) {
        // Chat opens only for an extension that has a user id; otherwise the click does nothing.
        Extension extension = App.getInstance().getExtensionById(number);
        if (extension == null) {
            return;
        }

        String extensionUserId = extension.getUserId();
        if (TextUtils.isEmpty(extensionUserId)) {
            return;
        }

        final Chat chat = App.getInstance().roomDb.getChatDao().getChatByKey(extensionUserId);
        // An existing chat with a session id is reopened by its row id. Any other case opens a
        // chat from the extension's user id.
        if (chat != null && chat.sessionId != null) {
            ChatActivity.startChat(this, chat.id);
        } else {
            ChatActivity.openChatWithExtension(this, extensionUserId);
        }
    }

    private void openExtensionInfo(View view, Recent record) {
        // Only known extensions open the info screen, so avatar taps on other numbers do nothing.
        if (!isKnownExtension) {
            return;
        }

        Context context = getBaseContext();
        if (context == null) {
            return;
        }

        Intent intent = ExtensionInfoActivity.newIntent(context, App.getInstance().extensions.get(record.getNumber()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private boolean onDeleteMenuItemClick(MenuItem item) {
        showDeleteConfirmation();
        return true;
    }

    private void hideChatButtonIfSelf() {
        // setupButtons only ever hides the chat button or gives it a listener and never shows it,
        // so hiding it here lasts for the whole screen.
        if (App.getInstance().profile.isDisableChat()) {
            chatButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the insert-contact request is handled, and only when it completes with RESULT_OK.
        if (513 != requestCode) {
            return;
        }

        if (AppCompatActivity.RESULT_OK != resultCode) {
            return;
        }

        InsertContactUtil.INSTANCE.launchProcessAndUpdate(getBaseContext(), data, viewModel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_info);

        final Intent intent = getIntent();
        recentNumber = intent.getStringExtra("EXTRA_RECENT_NUMBER");
        isActiveConference = intent.getBooleanExtra("EXTRA_ACTIVE_CONFERENCE", false);

        bindViews();
        setupRecyclerView();
        setupToolbar();
        // hideChatButtonIfSelf needs the views bound above.
        hideChatButtonIfSelf();

        // Computed before initViewModel starts observing, so setupButtons and bindAvatar see its
        // value on the first delivery.
        isKnownExtension = App.getInstance().extensions.containsKey(recentNumber);

        initViewModel();
        // The call button colour is computed only here, so later network or registration changes
        // do not recolour it.
        updateCallButtonBackground();
    }

    private void initViewModel() {
        viewModel = new ViewModelProvider(this).get(RecentViewModel.class);
        // Observing with the activity as lifecycle owner limits delivery to the activity's active
        // lifetime. Each change to this number's records reruns onRecordsLoaded.
        viewModel.getCallsForContact(recentNumber).observe(this, this::onRecordsLoaded);
    }

    /**
     * Conference records show call only when the screen was opened for an active conference, and
     * never show chat. Other records show call only for phone numbers and chat only for known
     * extensions. Example: a conference record with isActiveConference false hides both buttons.
     */
    private void setupButtons(Recent recent) {

        if (recent.isConference()) {
            if (!isActiveConference) {
                callButton.setVisibility(View.GONE);
            } else {
                setupCallButton(recent);
            }
            chatButton.setVisibility(View.GONE);
            return;
        }

        if (recent.isPhoneNumber()) {
            setupCallButton(recent);
        } else {
            callButton.setVisibility(View.GONE);
        }

        if (!isKnownExtension) {
            chatButton.setVisibility(View.GONE);
            return;
        }

        chatButton.setOnClickListener(view -> onChatButtonClick(recent, view));
    }

    /**
     * Priority: no network gives grey. A PW connection plus the useCallbackAlways preference gives
     * yellow. Otherwise SIP connected gives green, PW alone gives yellow, and neither gives grey.
     * Example: with the network up, both connected and the preference off, the button is green;
     * turning the preference on makes it yellow.
     */
    private void updateCallButtonBackground() {
        boolean isRegisteredSipAccount = App.getInstance().serviceOne.isSipConnected();
        boolean isRegisteredPhonePin = App.getInstance().serviceOne.isPwConnected();
        boolean useCallbackAlways = App.getInstance().preferences.getBoolean("useCallbackAlways", false);

        if (!App.getInstance().isNetworkAvailable()) {
            callButton.setBackgroundResource(R.drawable.grey_button);
        } else {
            if (isRegisteredPhonePin && useCallbackAlways) {
                callButton.setBackgroundResource(R.drawable.yellow_button);
            } else {
                if (isRegisteredSipAccount) {
                    callButton.setBackgroundResource(R.drawable.green_button);
                } else if (isRegisteredPhonePin) {
                    callButton.setBackgroundResource(R.drawable.yellow_button);
                } else {
                    callButton.setBackgroundResource(R.drawable.grey_button);
                }
            }
        }
    }

    private void bindAvatar(Recent record) {
        // The view is reset, then given the name's letter, before an image is chosen. A named
        // record with no avatar keeps just the letter.
        avatarView.resetAvatar();
        avatarView.setLetter(record.getName());

        // Type 0 records load an avatar URL for the number, open extension info on tap and show
        // presence. Other types use the record's own avatar, or the default drawable when there is
        // neither an avatar nor a name.
        if (record.getType() == 0) {
            String number = record.getNumber();
            String url = App.getInstance().pwClient.getAvatarUrl(number);

            avatarView.setAvatarUrl(url);
            avatarView.setOnClickListener(view -> onAvatarClick(record, view));

            updatePresenceIcon(number);
        } else if (record.getAvatar() != null) {
            avatarView.setUri(record.getAvatar());
        } else if (record.getName().isEmpty()) {
            avatarView.setImageResource(R.drawable.ic_avatar);
        }
    }

    private void updatePresenceIcon(String extension) {
        // The icon changes only for a known extension that has a presence entry; otherwise it
        // stays as it is.
        if (!isKnownExtension) {
            return;
        }

        ExtensionPresence presence = App.getInstance().presences.get(extension);
        if (presence == null || avatarView == null) {
            return;
        }

        avatarView.setPresenceIcon(presence.getStatusIcon());
    }

    private void updateAdapter(List<Recent> items) {
        if (adapter == null) {
            return;
        }

        adapter.setItems(items);
    }

    private void showDeleteConfirmation() {
        // The negative button has a null listener, so it only closes the dialog; only the positive
        // button deletes.
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.delete_calls_history)
                .setMessage(R.string.are_you_sure_delete_call_info)
                .setPositiveButton(R.string.delete, this::onDeleteConfirmed)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();

    }

    private void deleteHistoryAndFinish() {
        if (recentNumber == null) {
            return;
        }

        // Deletion is queued on the disk IO executor, keeping the Room query off the main thread.
        // finish() runs at once without waiting for it.
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(this::deleteCallHistory);
        finish();
    }

    private void tintOverflowIcon() {
        // Context.getColor(int) exists from API 23, so older devices keep the untinted icon.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        Context baseContext = getBaseContext();
        Drawable icon = toolbar.getOverflowIcon();
        if (icon == null || baseContext == null) {
            return;
        }

        icon.setColorFilter(baseContext.getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);
    }

    private void bindViews() {
        avatarView = findViewById(R.id.contacticonview_activity_recent_info);
        nameView = findViewById(R.id.textview_activity_recent_info_name);
        extensionView = findViewById(R.id.textview_activity_recent_info_extension);
        chatButton = findViewById(R.id.imagebutton_activity_recent_info_chat);
        callButton = findViewById(R.id.imagebutton_activity_recent_info_call);
        recyclerView = findViewById(R.id.recyclerview_activity_recent_info);
        toolbar = findViewById(R.id.activity_module_toolbar);
    }

    private void setupRecyclerView() {
        adapter = new RecentInfoAdapter();
        // The adapter is attached even if the base context is null; the layout manager and divider
        // are then skipped.
        recyclerView.setAdapter(adapter);

        Context baseContext = getBaseContext();
        if (baseContext == null) {
            return;
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(baseContext) {
            @Override
            public boolean canScrollVertically() {
                // Vertical scrolling is turned off, so the list does not scroll by itself.
                return false;
            }
        });

        LineDividerDecoration divider = new LineDividerDecoration(baseContext);
        recyclerView.addItemDecoration(divider);
    }

    private void setupCallButton(Recent recent) {
        // A tap calls or joins through startCall.
        callButton.setOnClickListener(view -> onCallButtonClick(recent, view));
        callButton.setOnLongClickListener(view -> {
            Context context = view.getContext();
            // A long press opens the callback dialog for the record's number and name, and returns
            // true so the tap listener does not also fire.
            CallbackDialogs.instance.buildCallDialog(context, recent.getNumber(), recent.getName()).create().show();
            return true;
        });
    }

    private void setupToolbar() {
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated straight into the toolbar's own menu, so its items are looked up
        // through toolbar.getMenu() rather than onCreateOptionsMenu.
        inflater.inflate(R.menu.menu_recent_info, toolbar.getMenu());

        toolbar.setTitle(R.string.info);
        toolbar.setSubtitle(null);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);


        tintOverflowIcon();

        MenuItem deleteItem = toolbar.getMenu().findItem(R.id.menu_item_recent_info_delete);
        if (deleteItem == null) {
            return;
        }

        deleteItem.setOnMenuItemClickListener(this::onDeleteMenuItemClick);
        // With call history sync enabled, the delete item is hidden, so history cannot be deleted
        // from this screen.
        if (App.getInstance().profile.isCallHistorySyncEnabled()) {
            deleteItem.setVisible(false);
        }
    }

    private void setupAddToContactMenu(Recent recent) {
        MenuItem item = toolbar.getMenu().findItem(R.id.menu_item_recent_add_to_contact);
        if (item == null) {
            return;
        }

        // Runs on each records delivery, so the item follows the latest first record. It is shown
        // only for entries that AppUtils.isRegularEntry accepts.
        if (AppUtils.isRegularEntry(recent)) {
            item.setOnMenuItemClickListener(it -> onAddToContactClick(recent, it));
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
    }

    /**
     * Checks run in order: the conference is still listed, the network is up, the user is logged
     * in. The first failure shows a toast and stops, and a missing conference also hides the call
     * button. On success a JoinConference event with the conference number and uid is posted to
     * EventBus.
     */
    private void startConference(Context context) {
        Conference conference = App.getInstance().pwEventRouter.findConferenceByConferenceId(recentNumber);

        if (conference == null) {
            Toast.makeText(context, R.string.conference_ended, Toast.LENGTH_LONG).show();
            callButton.setVisibility(View.GONE);
            return;
        }

        if (!App.getInstance().isNetworkAvailable()) {
            Toast.makeText(context, R.string.cant_make_call_without_network, Toast.LENGTH_LONG).show();
            return;
        }

        if (App.getInstance().profile.isLoggedOut()) {
            Toast.makeText(context, R.string.cant_make_call_when_logged_out, Toast.LENGTH_LONG).show();
            return;
        }

        PwEvents.JoinConference joinEvent = new PwEvents.JoinConference(conference.getNumber());
        joinEvent.setDynamicConferenceId(conference.getUid());

        EventBus.getDefault().post(joinEvent);
    }

    private void deleteCallHistory() {
        App.getInstance().roomDb.getRecentDao().deleteByNumber(recentNumber);
    }

    private void onCallButtonClick(Recent recent, View view) {
        startCall(view, recent.getNumber(), recent.getName());
    }

    private boolean onAddToContactClick(Recent recent, MenuItem item) {
        startAddToContact(recent);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registerEventBus in onResume, so presence events update the icon only
        // between resume and pause.
        unregisterEventBus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerEventBus();
    }

    public void registerEventBus() {
        // The isRegistered checks make repeated register and unregister calls harmless.
        if (EventBus.getDefault().isRegistered(this)) {
            return;
        }

        EventBus.getDefault().register(this);
    }

    public void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionPresenceUpdated response) {
        Logger.logDebug("RecentCallActivity", "[onEvent ExtensionPresenceUpdated]");
        // Only updates for recentNumber itself change the icon.
        if (recentNumber == null || !Objects.equals(recentNumber, response.getExtension())) {
            return;
        }

        updatePresenceIcon(recentNumber);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionsPresenceRefreshed response) {
        Logger.logDebug("RecentCallActivity", "[onEvent ExtensionsPresenceRefreshed]");
        // A full refresh re-reads this number's presence with no filter.
        updatePresenceIcon(recentNumber);
    }
}
