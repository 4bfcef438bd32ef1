/*
 * Hosts one chat conversation, picked by the "CHATID" intent extra, and adds a ChatFragment the
 * first time the view model delivers a caller that has a chat. ChatViewModel supplies the caller
 * through sessionState and the participant list through attachments. The activity keeps these in
 * caller and participants, and most methods check them for null before use. User actions such as
 * adding participants, starting a call or conference, and picking a file or media launch other
 * screens with request codes 1, 3 and 2. onActivityResult finishes that work by posting PwEvents
 * on the EventBus or asking the view model to send files. Between onStart and onStop the activity
 * is registered with EventBus and observes serviceOne, so it can start a missing session, close on
 * deletion or leaving, and suppress notification events for the open chat.
 */
package com.zenvavan.glocomgo.ui.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.CallerDisplayName;
import com.zenvavan.glocomgo.roomdb.Chat;
import com.zenvavan.glocomgo.roomdb.ConversationContact;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.ui.BaseDrawerActivity;
import com.zenvavan.glocomgo.ui.chat.chatinfo.InputDialogFragment;
import com.zenvavan.glocomgo.ui.chat.mediapicker.MediaPickerActivity;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PermissionUtils;
import com.zenvavan.glocomgo.utils.UriUtils;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class ChatActivity extends BaseDrawerActivity implements Observer, InputDialogFragment.ConfirmListener {
    /**
     * Log tag used only by the presence event handlers.
     */
    private static final String TAG2 = ChatActivity.class.getSimpleName();

    /**
     * onRequestPermissionsResult forwards each permission result to every attached fragment that
     * implements this interface, before it handles the activity's own request codes 105 and 106.
     */
    public interface PermissionResultListener{
        void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    private FrameLayout fragmentContainer;
    private ChatViewModel viewModel;
    private CallerDisplayName caller;
    private Toolbar toolbar;
    /**
     * The last presence text put in the toolbar, kept so onCreateOptionsMenu can apply it again;
     * updatePresence leaves the old value when it finds no presence and the contact isn't
     * archived.
     */
    private String subtitle = null;
    /**
     * Read from the intent in onCreate and -1 before that; collectMemberIds uses it to query
     * stored participants.
     */
    long chatId = -1;

    /**
     * The latest list emitted by viewModel.attachments, null until the first emission; the
     * conference dialog checks its size against caller.chat.participantCount before using it.
     */
    private List<ConversationContact> participants;

    /**
     * Builds the extension numbers of the participants stored in the room database for chatId,
     * skipping null contacts and contacts without an extension; it returns an empty list when the
     * chat has no sessionId yet. It reads caller.chat, so caller must already be loaded, and the
     * DAO query runs on the calling thread.
     */
    private ArrayList<String> collectMemberIds() {
        ArrayList<String> memberIds = new ArrayList<>();
        if (caller.chat.sessionId != null) {
            List<ConversationContact> contactList = App.getInstance()
                    .roomDb
                    .getParticipantDao().getByChatId(chatId);
            for (ConversationContact contact : contactList) {
                if (contact != null && contact.extension != null && contact.extension.getExtension() != null)
                    memberIds.add(contact.extension.getExtension());
            }
        }
        return memberIds;
    }

    /**
     * Checks whether the selected file is within max attachment size dictated my profile, and
     * displays an alert for files exceeding max attachment size.
     *
     * @param uri The uri of the selected file
     * @return <code>true</code> if the file size is acceptable, otherwise <code>false</code>
     */
    private boolean isFileSizeAllowed(Uri uri) {
        // A null uri or unreadable attachment info counts as a failure: the user gets a toast and
        // nothing is sent.
        if (uri == null) {
            Toast.makeText(getApplication(), getApplication().getString(R.string.failed_to_open_file), Toast.LENGTH_LONG).show();
            return false;
        }
        Attachment attachment = UriUtils.getAttachmentInfo(getApplication(), uri);
        if (attachment == null) {
            Toast.makeText(getApplication(), getApplication().getString(R.string.failed_to_open_file), Toast.LENGTH_LONG).show();
            return false;
        }
        // The cast drops the fraction, and the check uses >=. With a profile maximum of 10, a
        // value of 10.9 becomes 10 and is rejected, while 9.9 becomes 9 and passes.
        int fileSizeMb = (int) UriUtils.toMegabytes(attachment.getSize());
        if (fileSizeMb >= App.getInstance().profile.getFssMaxFileSize()) {
            showFileTooLargeAlert(attachment);
            return false;
        }
        return true;
    }

    /**
     * NEW_TASK lets a non-activity context start this screen. CLEAR_TOP removes activities above
     * an existing ChatActivity in the task.
     */
    public static Intent newIntent(Context context, long chatId) {
        Intent i = new Intent(context, ChatActivity.class);
        i.putExtra("CHATID", chatId);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }


    /**
     * Tries first to grant this package read plus persistable access to the picked uri, and falls
     * back to read-only when that combination throws IllegalArgumentException. It then takes a
     * persistable permission so the uri stays readable later. A SecurityException in either step
     * is logged and the send goes on. Nothing happens below KitKat or when the intent has no data.
     */
    private void grantUriPermissions(Intent fileIntent) {
        Uri uri = fileIntent.getData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && uri != null) {
            try {
                grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            } catch (IllegalArgumentException e) {
                grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                Logger.error("", e.toString());
            }

            try {
                // Only the read and write grant bits the returned intent actually carries are
                // kept; for example, an intent that grants only READ gives takeFlags equal to
                // READ.
                final int takeFlags = fileIntent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(uri, takeFlags);
            } catch (SecurityException e) {
                Logger.error("", e.toString());
            }
        }
    }

    /**
     * Passes the loaded chat's id to the fragment. commitAllowingStateLoss doesn't throw if the
     * state was already saved, because it is called from a LiveData observer; the transaction may
     * then be lost.
     */
    private void showChatFragment() {
        Bundle bundle = new Bundle();
        bundle.putLong("CHATID", caller.chat.id);
        ChatFragment chatFragment = new ChatFragment();
        chatFragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, chatFragment);
        transaction.commitAllowingStateLoss();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The dialog arguments are not used. Permissions are granted before the size check so the uri
     * can be read for its size, and the file is sent unchanged only when the size passes.
     */
    private void onSendFileConfirmed(Intent fileIntent, DialogInterface dialogInterface, int i) {
        grantUriPermissions(fileIntent);
        if (isFileSizeAllowed(fileIntent.getData())) {
            viewModel.sendFileAsIs(fileIntent.getData());
        }
    }

    /**
     * Runs on the disk IO executor, so the extension lookups stay off the main thread and the
     * toast is posted back with runOnUiThread. When the kicked user has no local extension, no
     * toast is shown.
     */
    private void showKickedToast(PwEvents.ChatParticipantKicked success) {
        if (App.getInstance().roomDb.getExtensionDao().findByUserId(success.getParticipantUid()) == null) {
            return;
        }
        String message = getString(
                R.string.event_participant_kicked_text,
                App.getInstance().roomDb
                        .getExtensionDao()
                        .findByUserId(success.getParticipantUid())
                        .getName());
        runOnUiThread(()->showToast(message));
    }

    /**
     * Finds the one-to-one chat whose remote key is the extension, or inserts a new one of type
     * "chat", then opens it only when the resulting id is positive. The database calls run on the
     * caller's thread.
     */
    public static void openChatWithExtension(Context context, String extension) {
        Chat chatLocal = new Chat();
        chatLocal.type = "chat";
        chatLocal.remote = extension;

        Chat chatFromDb = App.getInstance().roomDb.getChatDao().getChatByKey(chatLocal.remote);

        long chatId;
        if (chatFromDb == null)
            chatId = App.getInstance().roomDb.getChatDao().insertChat(chatLocal);
        else
            chatId = chatFromDb.id;

        if (chatId > 0L) {
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("CHATID", chatId);
            context.startActivity(intent);
        }
    }

    public static void startChat(Context context, long chatId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("CHATID", chatId);
        context.startActivity(intent);
    }

    /**
     * Does nothing while the activity is finishing, so no dialog is shown over a closing screen. A
     * missing display name shows as an empty string, and the maximum shown is the same profile
     * value used by isFileSizeAllowed.
     */
    private void showFileTooLargeAlert(Attachment attachment) {
        if (isFinishing()) { // activity is finishing
            return;
        }

        String name = attachment.getDisplayName();
        if (name == null) {
            name = "";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(getApplicationContext().getString(R.string.chat_file_size_alert_title));
        builder.setMessage(getApplicationContext().getString(R.string.chat_file_size_alert_content, name, App.getInstance().profile.getFssMaxFileSize()));
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * The CREATEGROUPICON extra makes onCreate ask GroupChatIconUtils to rebuild the group icon
     * for this chat.
     */
    public static void startChatWithGroupIcon(Context context, long chatId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("CHATID", chatId);
        intent.putExtra("CREATEGROUPICON", true);
        context.startActivity(intent);
    }
    /**
     * The permission is requested only when the user presses OK; Cancel leaves it unrequested, so
     * pickFile or pickMedia doesn't run again.
     */
    private void showPermissionRationale(String message, final String[] permissions, final int requestCode) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);
        alertBuilder.setTitle(R.string.permission_needed);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(ChatActivity.this, permissions, requestCode);
            }
        });
        alertBuilder.setNegativeButton(R.string.cancel, null);
        alertBuilder.show();
    }

    /**
     * Posts a StartSession request on the default EventBus and doesn't wait for an answer. It is
     * called from the sessionState observer and from update whenever the chat has no sessionId, so
     * it can be posted more than once.
     */
    public void startSession(String remote) {
        PwEvents.StartSession event = new PwEvents.StartSession();
        event.setParticipantUid(remote);
        EventBus.getDefault().post(event);
    }

    /**
     * Depending on chat type starts activity to add extensions to chat
     */
    public void addParticipants() {
        // Needs the chat service before anything else; note that this checks isPwReady, while
        // onActivityResult checks isPwConnected.
        if (App.getInstance().pwService == null
                || !App.getInstance().serviceOne.isPwReady()
            ) {
            Toast.makeText(this, R.string.not_connected_to_chat_server, Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<String> chatMembers = new ArrayList<>();
        if (caller == null
                || caller.chat == null
                || caller.chat.id == -1) {
            return;
        }
        // In a group chat, the current members come from the database, and nothing happens once
        // the group is inactive. In a one-to-one chat, the list holds only the other contact's
        // extension. Any other type passes an empty list.
        if (caller.chat.type.equals("group_chat")) {
            if (!caller.chat.groupActive) {
                return;
            }
            chatMembers = collectMemberIds();
        } else if (caller.chat.type.equals("chat")
                && caller.contact != null) {
            chatMembers.add(caller.contact.getExtension());
        }
        Intent addExtensionsIntent = PickContactsActivity
                .createExtensionsIntent(this, chatMembers, true);
        // Request code 1 is handled in onActivityResult.
        startActivityForResult(addExtensionsIntent, 1);
    }

    /**
     * Start confirm dialog just for group_chat. It also start ongoingCallActivity if it's just chat.
     *
     * @param caller
     */
    public void startConferenceOrCall(CallerDisplayName caller) {
        // The group branch reads the parameter caller, while the call branch checks this.caller's
        // contact and uses the parameter only for the display name.
        if (caller == null || caller.chat == null)
            return;

        if ("group_chat".equals(caller.chat.type)) {
            //start group_chat
            if (caller.chat.participantCount > 20) {
                return;
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);
            alertDialogBuilder.setIcon(R.drawable.sht_ic_conf);
            alertDialogBuilder.setCancelable(true);
            if (caller.chat.groupActive) {
                alertDialogBuilder.setTitle(getString(R.string.confirm));
                alertDialogBuilder.setMessage(getString(R.string.confirm_start_chat_conf));
                alertDialogBuilder.setPositiveButton(
                        getString(R.string.start_conference_title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (participants == null) {
                                    return;
                                }
                                // When the loaded list doesn't match the expected count, for
                                // example 4 contacts against participantCount 5, a fresh
                                // participant fetch is requested and no conference starts; the
                                // user must tap again after attachments updates participants.
                                if (participants.size() != caller.chat.participantCount) {
                                    if (App.getInstance().pwService != null)
                                        App.getInstance().pwService.fetchChatParticipants2(caller.chat.id, caller.chat.sessionId);
                                    return;
                                } else {
                                    ArrayList<String> numbers = new ArrayList<>();
                                    // Skips contacts without an extension, archived ones and the
                                    // current user. For example, 5 participants including yourself
                                    // and one archived member give 3 numbers. An empty result
                                    // posts nothing.
                                    for (ConversationContact contact : participants) {
                                        if (contact.extension == null
                                                || contact.extension.isArchived()
                                                || App.getInstance().profile.getUserId().equals(contact.extension.getUserId())) {
                                            continue;
                                        }
                                        numbers.add(contact.extension.getExtension());

                                    }
                                    if (numbers.size() < 1) {
                                        return;
                                    }
                                    PwEvents.StartConference event = new PwEvents.StartConference();
                                    event.setParticipantNumbers(numbers);
                                    // Conferences started here always ask for video.
                                    event.setVideoEnabled(true);
                                    EventBus.getDefault().post(event);
                                }
                            }
                        });
                alertDialogBuilder.setNegativeButton(getString(R.string.cancel), null);
            } else {
                // informs user that conference cannot be started, because he has left the group
                alertDialogBuilder.setTitle(getString(R.string.error));
                alertDialogBuilder.setMessage("Conference call cannot be started for a group that you have left.");
                alertDialogBuilder.setPositiveButton(getString(R.string.ok), null);
            }
            alertDialogBuilder.show();
        } else if (this.caller != null && this.caller.contact != null && !this.caller.contact.isArchived()) {
            // start call only when contact isn't archived
            String display = caller.getdisplayName();
            // Starts an outgoing call to the other contact's extension, only when that contact
            // isn't archived.
            startActivity(OngoingCallActivity
                    .createMakeCallIntent(
                            App.getInstance(),
                            this.caller.contact.getExtension(),
                            display,
                            false)
            );
        }
    }

    /**
     * Without read storage permission, this asks for it with code 105 and returns;
     * onRequestPermissionsResult calls pickFile again once it is granted. Below KitKat it uses
     * GET_CONTENT, and otherwise OPEN_DOCUMENT limited to openable documents. The result comes
     * back as request code 3.
     */
    public void pickFile() {
        if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 105,
                    getString(R.string.rationale_external_storage_, getString(R.string.app_name)));
            return;
        }
        Intent pickFileIntent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            pickFileIntent = new Intent();
            pickFileIntent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            pickFileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pickFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickFileIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        // Any MIME type may be picked.
        pickFileIntent.setType("*/*");
        startActivityForResult(pickFileIntent, 3);
    }

    /**
     * Follows the same permission flow as pickFile, with code 106. The picker gets the chat name
     * only when caller is loaded, and its result comes back as request code 2.
     */
    public void pickMedia() {
        if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 106,
                    getString(R.string.rationale_external_storage_, getString(R.string.app_name)));
            return;
        }
        Intent intent = new Intent(this, MediaPickerActivity.class);
        if (caller != null) {
            intent.putExtra("EXTRA_CHAT_NAME", caller.getdisplayName());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        startActivityForResult(intent, 2);
    }

    /**
     * Shows the rationale dialog only when a rationale is given and the system reports one should
     * be shown; otherwise it asks directly.
     */
    public void requestPermission(String permission, int requestCode, String rationale) {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        String[] permissions = new String[]{permission};
        if (rationale != null && shouldProvideRationale) {
            showPermissionRationale(rationale, permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    /**
     * Applies only to a loaded one-to-one chat with a known contact. The presence is looked up by
     * the contact's extension, and an archived contact without presence gets the "does not exist"
     * text. toolbar must already be set by onCreate.
     */
    public void updatePresence() {
        if (this.caller != null && this.caller.chat != null
                && this.caller.contact != null
                && this.caller.chat.type.equals("chat")) {
            ExtensionPresence presence = App.getInstance().presences.get(this.caller.contact.getExtension());
            if (presence != null) {
                subtitle = presence.getStatusText();
            } else if (this.caller.contact.isArchived()) {
                subtitle = getString(R.string.user_does_not_exist);
            }

            if (subtitle != null) {
                toolbar.setSubtitle(subtitle);
            }
        }
    }

    public void setToolbarTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Results are ignored until caller is loaded, and non-OK results are always ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (caller == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // Request 1 comes back from PickContactsActivity and needs a live connection. From a
            // one-to-one chat it starts a new group session with the current contact, unless
            // archived, plus the selected ones: chatting with A and picking B and C gives [A, B,
            // C]. From a group chat it adds the selected users to the existing session.
            if (requestCode == 1 && data != null) {
                ArrayList<Extension> selectedContacts = data.getParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS");
                if (App.getInstance().pwService == null
                        || !App.getInstance().serviceOne.isPwConnected()) {
                    Toast.makeText(this, R.string.not_connected_to_chat_server, Toast.LENGTH_LONG).show();
                    return;
                }
                if (caller != null
                        && caller.chat != null
                        && caller.chat.type.equals("chat")
                        && selectedContacts != null) {
                    List<String> userIds = new ArrayList<>();
                    if (caller.contact != null && !caller.contact.isArchived()) {
                        userIds.add(caller.contact.getUserId());
                    }
                    for (Extension extension : selectedContacts) {
                        userIds.add(extension.getUserId());
                    }
                    PwEvents.StartGroupSession event = new PwEvents.StartGroupSession(userIds);
                    EventBus.getDefault().post(event);
                } else if (caller.chat.type.equals("group_chat")
                        && selectedContacts != null) {
                    List<String> userIds = new ArrayList<>();
                    for (Extension extension : selectedContacts) {
                        userIds.add(extension.getUserId());
                    }
                    PwEvents.AddParticipants event = new PwEvents.AddParticipants();
                    event.setSessionUid(caller.chat.sessionId);
                    event.setParticipants(userIds);
                    EventBus.getDefault().post(event);
                }
            } else if (requestCode == 3 && data != null && data.getData() != null) {
                Attachment attachment = UriUtils.getAttachmentInfo(this, data.getData());
                String filename = "";
                if (attachment != null) {
                    filename = attachment.name;
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);
                alertDialogBuilder.setTitle(R.string.file_send_confirmation_title);
                alertDialogBuilder.setMessage(getString(R.string.file_send_confirmation_message, filename));
                alertDialogBuilder.setPositiveButton(R.string.send, (dialogInterface, i) -> onSendFileConfirmed(data, dialogInterface, i));
                alertDialogBuilder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> { });
                alertDialogBuilder.create().show();
            } else if (requestCode == 2 && data != null && data.getData() != null) {
                grantUriPermissions(data);
                boolean shouldCompress = data.getBooleanExtra("EXTRA_SHOULD_COMPRESS", false);
                if (shouldCompress) {
                    viewModel.sendFileCompressed(data.getData());
                } else {
                    viewModel.sendFileAsIs(data.getData());
                }
            }
        }
    }

    /**
     * When this is the task's root and no info fragment is open, MainActivity is started so back
     * doesn't leave the app. An open info fragment is popped instead of closing the chat.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot() && getSupportFragmentManager().findFragmentByTag("info") == null) {
            startActivity(MainActivity.newIntent(ChatActivity.this));
        }
        if (!isFinishing()) {
            Fragment chatInfoFragment = getSupportFragmentManager().findFragmentByTag("info");
            if (chatInfoFragment != null) {
                getSupportFragmentManager().popBackStackImmediate();
                return;
            } else {
                finish();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // finish() only schedules closing; the rest of onCreate still runs.
        if (App.getInstance().profile.isDisableChat()) {
            finish();
        }
        fragmentContainer = findViewById(R.id.fragment_container);

        // prefs and the drawer fields are inherited from BaseDrawerActivity and are filled here
        // from this layout's ids.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        drawerContainer = (FrameLayout) findViewById(R.id.activity_modules_main_drawer);
        drawerList = (ListView) findViewById(R.id.activity_modules_drawer_menu);
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_chat_drawer_layout);
        // Locked closed, so the drawer can't be swiped open on this screen.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        setNotificationArea((FrameLayout) findViewById(R.id.notif_wrapper));

        toolbar = findViewById(R.id.activity_module_toolbar);
        toolbar.setSubtitle(null);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (Build.VERSION.SDK_INT >= 21){
            getSupportActionBar().setElevation(0);
        }

        Intent intent = getIntent();
        // A missing extra gives -1, and any id of 0 or less closes the activity.
        chatId = intent.getLongExtra("CHATID", -1L);
        if (chatId <= 0L) {
            // there have to be a chat specified
            finish();
        }
        Boolean needCreateGroupIcon = intent.getBooleanExtra("CREATEGROUPICON", false);
        if (needCreateGroupIcon) {
            GroupChatIconUtils.INSTANCE.recreateIconIfNeeded(App.getInstance().getApplicationContext(),
                    chatId,
                    App.getInstance().roomDb.getGroupChatIconDao(),
                    App.getInstance().profile,
                    false);
        }

        // ViewModelProvider returns the same ChatViewModel across configuration changes, so the
        // observers below are re-attached to the existing data.
        ViewModelProvider.Factory factory = ChatViewModel.createFactory(getApplication(), chatId, 0);
        viewModel = new ViewModelProvider(this, factory).get(ChatViewModel.class);
        viewModel.sessionState.observe(this, new androidx.lifecycle.Observer<CallerDisplayName>() {
            @Override
            public void onChanged(CallerDisplayName callerDisplayName) {
                if (callerDisplayName != null && callerDisplayName.chat != null) {
                    // should start session for chat if it's empty
                    if (callerDisplayName.chat.type.equals("chat")
                            && callerDisplayName.chat.sessionId == null
                            && callerDisplayName.chat.remote != null
                            ) {
                        startSession(callerDisplayName.chat.remote);
                    }
                }
                // Runs only on the first emission that carries a chat. After recreation,
                // savedInstanceState is non-null and the fragment manager restores ChatFragment
                // itself, so returning early avoids adding a second copy.
                if ((ChatActivity.this.caller == null || ChatActivity.this.caller.chat == null)
                        && callerDisplayName != null && callerDisplayName.chat != null) {
                    ChatActivity.this.caller = callerDisplayName;
                    if (savedInstanceState != null) {
                        return;
                    }

                    if (fragmentContainer != null) {
                        showChatFragment();
                    }
                    NotificationHelper.getInstance(getApplicationContext())
                            .clearChatNotifications(
                                    ChatActivity.this.caller.chat.sessionId,
                                    ChatActivity.this.caller.chat.id);
                    updatePresence();

                }
                // Every emission replaces caller, including a null one.
                ChatActivity.this.caller = callerDisplayName;
            }
        });
        viewModel.attachments.observe(this, new androidx.lifecycle.Observer<List<ConversationContact>>() {
            @Override
            public void onChanged(List<ConversationContact> contacts) {
                participants = contacts;
            }
        });
    }

    /**
     * Inflates no menu items; it only applies the saved subtitle again, and returning true still
     * shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (subtitle != null)
            toolbar.setSubtitle(subtitle);
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent (final PwEvents.ExtensionPresenceUpdated extensionPresenceUpdated) {
        Logger.debug(TAG2, "[onEvent ExtensionPresenceUpdated]");
        // Reacts only when the updated extension equals this chat's remote key.
        if (caller != null && caller.chat != null && Objects.equals(caller.chat.remote, extensionPresenceUpdated.getExtension())) {
            updatePresence();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The home arrow follows the back logic: an open info fragment is popped and the menu
            // rebuilt; otherwise MainActivity is opened when this is the task root, and the chat
            // closes.
            case android.R.id.home:
                Fragment chatInfoFragment = getSupportFragmentManager().findFragmentByTag("info");
                if (chatInfoFragment != null) {
                    getSupportFragmentManager().popBackStackImmediate();
                    invalidateOptionsMenu();
                } else {
                    if (isTaskRoot()) {
                        startActivity(MainActivity.newIntent(ChatActivity.this));
                    }
                    if (!isFinishing()) {
                        finish();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PermissionResultListener) {
                    ((PermissionResultListener)fragment).onPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
        // Runs pickFile or pickMedia again after a grant. A denial, or an empty grantResults from
        // a cancelled request, does nothing.
        switch (requestCode) {
            case 105:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFile();
                }
                break;
            case 106:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickMedia();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Presence may have changed while the screen was hidden.
        updatePresence();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with onStop. Notifications are cleared only when the session is known, and the
        // isRegistered check is needed because EventBus throws when a subscriber registers twice.
        App.getInstance().serviceOne.addObserver(this);
        if (caller != null && caller.chat != null && caller.chat.sessionId != null) {
            NotificationHelper.getInstance(this)
                    .clearChatNotifications(
                            caller.chat.sessionId, caller.chat.id);
        }
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // While stopped, no events reach this activity, so the priority handlers below no longer
        // suppress notifications for this chat.
        App.getInstance().serviceOne.deleteObserver(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Called when serviceOne notifies observers; once connected, a chat that still lacks a
        // session gets one requested.
        super.update(o, arg);
        if (App.getInstance().pwService != null
                && App.getInstance().serviceOne.isPwConnected()) {
            if (caller != null && caller.chat != null
                    && caller.chat.sessionId == null)
                startSession(caller.chat.remote);
        }
    }

    @Override
    public void onConfirm(String consequence) {
        // Called by InputDialogFragment with the new group name. An empty name, or a chat without
        // a session, is ignored.
        if (!consequence.isEmpty() && caller != null && caller.chat != null && caller.chat.sessionId != null) {
            EventBus.getDefault().post(new PwEvents.RenameGroupSession(caller.chat.sessionId, consequence));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent (final PwEvents.ExtensionsPresenceRefreshed success) {
        Logger.debug(TAG2, "[onEvent ExtensionsPresenceRefreshed]");
        // Every presence changed, so the subtitle is recomputed.
        updatePresence();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent (final PwEvents.MyGroupChatCreated success) {
        // Closes this chat and opens the new group chat, passing the event's sessionId as the
        // CHATID extra.
        finish();
        startChat(this, success.sessionId);
    }

    /**
     * Priority 1 with the default posting thread mode runs before default-priority subscribers,
     * and cancelEventDelivery stops them from receiving the event, so no notification appears for
     * the chat that is open.
     */
    @Subscribe(priority = 1)
    public void onEvent(PwEvents.NewChatMessageNotify success) {
        if (caller != null && caller.chat != null && success.getChatSession().id == caller.chat.id) {
            EventBus.getDefault().cancelEventDelivery(success);
        }
    }

    @Subscribe(priority = 1)
    public void onEvent(PwEvents.FailedChatMessageNotify success) {
        // Failed messages are matched by the message's chatId, and events without a message pass
        // through.
        if (caller != null && caller.chat != null && success.getChatMessage() != null && success.getChatMessage().chatId == caller.chat.id) {
            EventBus.getDefault().cancelEventDelivery(success);
        }
    }

    @Subscribe(priority = 1)
    public void onEvent(PwEvents.NewGroupChatEventNotify success) {
        // Group events for the open chat are suppressed the same way.
        if (caller != null && caller.chat != null && success.getChatSession().id == caller.chat.id) {
            EventBus.getDefault().cancelEventDelivery(success);
        }
    }

    @Subscribe(priority = 1)
    public void onEvent(PwEvents.NewGroupChatMessagesNotify success) {
        // New group messages for the open chat are suppressed the same way.
        if (caller != null && caller.chat != null && success.getChatSession().id == caller.chat.id) {
            EventBus.getDefault().cancelEventDelivery(success);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChatSessionsDeleted success) {

        // Closes when this session is among the deleted ones, and also when caller isn't loaded
        // yet.
        if (caller == null
                || caller.chat == null
                || success.getSessionUids().contains(caller.chat.sessionId)) {
            Toast.makeText(this, getString(R.string.chat_deleted_toast), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChatParticipantLeft success) {
        // Closes when the current user left this session, and also when caller isn't loaded yet;
        // other members leaving keeps the chat open.
        if (caller == null
                || caller.chat == null
                || (
                    Objects.equals(caller.chat.sessionId, success.getSessionUid())
                    && App.getInstance().profile.getUserId()
                        .equals(success.getParticipantUid())
                )) {
            Toast.makeText(this, getString(R.string.group_left_toast), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChatParticipantKicked success) {
        if (caller == null || caller.chat == null) {
            return;
        }
        // The toast is shown only for this session and only when the current user is the chat's
        // admin; the lookup runs on the disk IO executor.
        boolean equalSessions = Objects.equals(caller.chat.sessionId, success.getSessionUid());
        boolean equalUser = Objects.equals(
                App.getInstance().profile.getUserId(),
                caller.chat.admin);
        if (equalSessions && equalUser) {
            App.getInstance().getAppExecutors().getDiskIoExecutor().execute(()->{showKickedToast(success);});
        }
    }
}
