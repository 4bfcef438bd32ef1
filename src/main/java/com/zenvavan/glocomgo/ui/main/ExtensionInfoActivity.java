/*
 * Shows one PBX extension's details and actions: name, number, avatar with presence, a favorite
 * toggle, call, chat, email and voicemail buttons, and rows for its phone numbers and email.
 * onCreate reads the extension from the intent extra, then replaces it with the app's own copy
 * looked up by extension number, closing the screen if either step yields null. Favorites live in
 * a SQLite table keyed by extension number. Presence is refreshed on each resume and by EventBus
 * events while the activity is registered, between onResume and onPause. An SMS number that fails
 * validation opens an InputDialogFragment, and this activity implements that dialog's validator
 * and confirm-listener interfaces.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.Chat;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.roomdb.SmsConversation;
import com.zenvavan.glocomgo.ui.chat.ChatActivity;
import com.zenvavan.glocomgo.ui.chat.chatinfo.InputDialogFragment;
import com.zenvavan.glocomgo.ui.phone.FavoritesFragment;
import com.zenvavan.glocomgo.ui.phone.call.CallbackDialogs;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.ui.sms.SmsActivity;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.ui.widgets.IconButton;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PhoneNumbers;
import com.telcoswitch.callswitchcommunicator6.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExtensionInfoActivity extends AppCompatActivity implements View.OnClickListener, InputDialogFragment.ConfirmListener, InputDialogFragment.InputValidator {
    public static final String TAG = ExtensionInfoActivity.class.getSimpleName();
    /**
     * Key under which newIntent stores the Parcelable extension and onCreate reads it back.
     */
    public static final String EXTRA_EXTENSION = "ContactInfoActivity.EXTRA_EXTENSION";
    /**
     * Cached favorite state that drives the favorite button's selected state; onCreate loads it
     * with isFavorite and setFavorite changes it along with the database.
     */
    private boolean favorite;
    private ScrollView scrollView;
    private View favoriteButton;
    private TextView extensionText;
    private TextView presenceText;

    private ConstraintLayout contentLayout;
    private LinearLayout textsLayout;
    private LinearLayout buttonsLayout;
    private FrameLayout callFrame;
    private LinearLayout extrasLayout;
    private LinearLayout presenceDetailsLayout;
    private LinearLayout lastSeenLayout;
    private LinearLayout devicesLayout;
    private LinearLayout statusMessageLayout;
    private TextView lastSeenText;
    private TextView devicesText;
    private TextView statusMessageText;
    private TextView chatBadge;

    /**
     * Only the extension number of the passed object ends up mattering, since onCreate swaps the
     * parceled copy for the entry in App.getInstance().extensions.
     */
    public static Intent newIntent(Context context, Extension extension) {
        Intent intent = new Intent(context, ExtensionInfoActivity.class);
        intent.putExtra(EXTRA_EXTENSION, extension);
        return intent;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that its view interceptors apply to every view
        // this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Set in onCreate to the app-wide entry for this extension; the click, menu and presence
     * handlers dereference it without a null check.
     */
    Extension extension;

    ContactIconView avatarView;
    private TextView nameText;

    /**
     * With chat disabled in the profile the button is removed from layout; otherwise the unread
     * badge starts following the chat's database row.
     */
    private void setupChatButton() {
        IconButton chatButton = findViewById(R.id.activity_extension_info_chat);
        if (App.getInstance().profile.isDisableChat()) {
            chatButton.setVisibility(View.GONE);
        } else {
            observeChatUnreadCount();
        }
    }

    /**
     * Gives the avatar whatever height is left after the buttons row, the call frame and the texts
     * block, each counted as measured height plus top and bottom margins. For example, 1850
     * available minus 300, 200 and 400 leaves an avatar 950 tall. Measured heights are only
     * meaningful after layout, which is why onWindowFocusChanged calls this; if the three blocks
     * together exceed the available height, the result is zero or negative.
     */
    private void adjustAvatarHeight() {
        int availableHeight = getAvailableHeight();

        ViewGroup.MarginLayoutParams buttonsLayoutParams = (ViewGroup.MarginLayoutParams) buttonsLayout.getLayoutParams();
        ViewGroup.MarginLayoutParams callFrameLayoutParams = (ViewGroup.MarginLayoutParams) callFrame.getLayoutParams();
        ViewGroup.MarginLayoutParams textsLayoutParams = (ViewGroup.MarginLayoutParams) textsLayout.getLayoutParams();

        int buttonLayoutHeight = buttonsLayout.getMeasuredHeight() + buttonsLayoutParams.topMargin + buttonsLayoutParams.bottomMargin;
        int callFrameHeight = callFrame.getMeasuredHeight() + callFrameLayoutParams.topMargin + callFrameLayoutParams.bottomMargin;
        int textsLayoutHeight = textsLayout.getMeasuredHeight() + textsLayoutParams.topMargin + textsLayoutParams.bottomMargin;

        ((LinearLayout.LayoutParams)avatarView.getLayoutParams()).height = availableHeight - buttonLayoutHeight - callFrameHeight - textsLayoutHeight;

        // A new params object with wrap-content width replaces the one edited above. Any margins
        // or gravity set on the avatar in the layout no longer apply, and the cast above requires
        // the avatar's parent to be a LinearLayout.
        LinearLayout.LayoutParams avatarLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, availableHeight - buttonLayoutHeight - callFrameHeight - textsLayoutHeight);
        avatarView.setLayoutParams(avatarLayoutParams);

        avatarView.requestLayout();
    }

    /**
     * Picks the call button colour in priority order: grey when no call is possible, yellow when
     * PW is connected and the always-use-callback preference is on, green when SIP is connected,
     * yellow when only PW is connected, and grey otherwise. It runs only from onCreate, so the
     * colour does not follow connection changes while the screen is open.
     */
    private void updateCallButton() {
        IconButton callButton = contentLayout.findViewById(R.id.activity_extension_info_call);

        boolean ongoingConnection = App.getInstance().serviceOne.isSipConnected();
        boolean callbackEnabled = App.getInstance().serviceOne.isPwConnected();
        boolean alwaysUseCallback = App.getInstance().preferences.getBoolean("useCallbackAlways", false);

        if(!App.getInstance().isCallAvailable()) {
            callButton.setIconBackground(R.drawable.grey_button);
        } else if(callbackEnabled && alwaysUseCallback) {
            callButton.setIconBackground(R.drawable.yellow_button);
        } else if (ongoingConnection) {
            callButton.setIconBackground(R.drawable.green_button);
        } else {
            if(callbackEnabled) {
                callButton.setIconBackground(R.drawable.yellow_button);
            } else {
                callButton.setIconBackground(R.drawable.grey_button);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches every button registered in onCreate by view id; ids that do not match fall to
        // the default branch and do nothing.
        switch(view.getId()){
            case R.id.activity_extension_info_favorite:
                // The reload event lets the favorites list pick up the change without reopening;
                // sticky, as the list is paused behind this screen.
                setFavorite(!favorite);
                favoriteButton.setSelected(favorite);
                EventBus.getDefault().postSticky(new FavoritesFragment.ReloadFavoritesEvent());
                break;
            case R.id.activity_extension_info_call:
                // Dials the extension number and closes this screen, so going back after the call
                // does not return here.
                startActivity(OngoingCallActivity.createMakeCallIntent(this, extension.getExtension(), extension.getName() ,false));
                finish();
                break;
            case R.id.activity_extension_info_chat:
                // Chats are looked up by the extension's user id; when there is no row or the row
                // has no session id, the chat is opened from the user id, otherwise from the
                // existing chat's row id.
                Chat chat = App.getInstance().roomDb.getChatDao().getChatByKey(extension.getUserId());
                if (chat == null || chat.sessionId == null)
                    ChatActivity.openChatWithExtension(this, extension.getUserId());
                else
                    ChatActivity.startChat(this, chat.id);
                break;
            case R.id.activity_extension_info_call_email:
                // An empty email only shows a toast; the early return skips the break below.
                if(extension.getEmail().isEmpty()) {
                    Toast.makeText(this, R.string.no_email_specified, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A mailto URI with the address; the resolveActivity check picks between showing a
                // chooser and a "no email client" toast.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", extension.getEmail(), null));
                // if somebody can handle the intent :)
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                } else {
                    Toast.makeText(this, R.string.no_emai_client_found, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.activity_extension_info_call_voicemail:
                if (App.getInstance().profile.getVoicemailCommand().isEmpty()){
                    Toast.makeText(this, R.string.voicemail_number_not_configured, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Dials the profile's voicemail command with the extension number appended, for
                // example command "*9" and extension "1001" dial "*91001"; like the call button,
                // it then closes the screen.
                startActivity(OngoingCallActivity.createMakeCallIntent(this, App.getInstance().profile.getVoicemailCommand() + extension.getExtension(), extension.getName() , false));
                finish();
                break;
            case R.id.activity_extension_info_call_to_bottom:
                // Scrolls the page down by 200 pixels from its current position.
                scrollView.smoothScrollBy(0, 200);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when at least one row in extensions_favorites has fav_extension equal to this
     * extension's number. With no extension or no number it returns false without touching the
     * database.
     */
    private boolean isFavorite() {
        if (extension == null || extension.getExtension() == null) {
            return false;
        }
        Cursor cursor = App.getInstance().dbHelper.getReadableDatabase().query("extensions_favorites", null, "fav_extension=?", new String[]{extension.getExtension()}, null, null, null);
        boolean isFavorite = cursor.moveToFirst();
        cursor.close();
        return isFavorite;
    }

    /**
     * Updates the field first, then inserts one row or deletes every row matching the extension
     * number; the insert does not check for an existing row.
     */
    private void setFavorite(boolean value) {
        favorite = value;
        if(favorite) {
            ContentValues values = new ContentValues();
            values.put("fav_extension", extension.getExtension());
            App.getInstance().dbHelper.getReadableDatabase().insert("extensions_favorites", null, values);
        } else {
            App.getInstance().dbHelper.getReadableDatabase().delete("extensions_favorites", "fav_extension=?", new String[]{extension.getExtension()});
        }
    }

    /**
     * Fills the header from the extension. The phone section is added only when there are phone
     * numbers or a non-empty SMS DID, and the email section only for a non-empty email. Rows are
     * appended to extrasLayout, so a second call would duplicate them; onCreate makes the only
     * call.
     */
    void populateViews() {
        nameText.setText(extension.getName());
        extensionText.setText(extension.getExtension());
        favoriteButton.setSelected(favorite);
        avatarView.setLetter(extension.getName());
        avatarView.setAvatarUrl(extension.getAvatar());

        Logger.logDebug(TAG, "phone numbers size: " + extension.getPhoneNumbers().size());
        if (extension.getPhoneNumbers().size() > 0 || (extension.getSmsDid() != null && !extension.getSmsDid().isEmpty())) {
            addPhoneNumberEntries();
        }

        if(!TextUtils.isEmpty(extension.getEmail())) {
            addEmailEntry();
        }
    }

    /**
     * The section title is always added. If the only reason to enter was an SMS DID and SMS is not
     * enabled in the profile, the title appears with no rows under it.
     */
    private void addPhoneNumberEntries() {
        View extPhoneNumbersTitleView = LayoutInflater.from(ExtensionInfoActivity.this).inflate(R.layout.view_ext_info_title, extrasLayout, false);
        ((TextView)extPhoneNumbersTitleView.findViewById(R.id.title)).setText(R.string.phone_numbers);
        extrasLayout.addView(extPhoneNumbersTitleView);

        if(extension != null && extension.getSmsDid() != null && !extension.getSmsDid().isEmpty()) {
            if (App.getInstance().profile.isSmsPermissionsEnabled() && !App.getInstance().profile.getFiledSmsNumber().isEmpty()) {
                // The SMS DID row passes callEnable false, so its call button is hidden and only
                // the SMS button, under the same profile condition, acts on it.
                addPhoneNumberEntry(getString(R.string.sms_number), extension.getSmsDid(), false);
            }
        }
        // do we have phone numbers ???
        if(extension.getPhoneNumbers() != null && !extension.getPhoneNumbers().isEmpty()) {
            // Each stored number becomes a callable row titled with its own label.
            for(PhoneNumber pn : extension.getPhoneNumbers()) {
                addPhoneNumberEntry(pn.label, pn.phoneNumber, true);
            }
        }
    }

    /**
     * Adds an "email" title and one entry with its title line hidden. Tapping the entry behaves
     * like the email button, except that the empty-address check is skipped, and a long press
     * copies the address.
     */
    private void addEmailEntry() {
        View emailTitleView = LayoutInflater.from(ExtensionInfoActivity.this).inflate(R.layout.view_ext_info_title, extrasLayout, false);
        ((TextView)emailTitleView.findViewById(R.id.title)).setText(R.string.email_adress);
        extrasLayout.addView(emailTitleView);

        View emailEntry = LayoutInflater.from(ExtensionInfoActivity.this).inflate(R.layout.view_ext_info_entry, extrasLayout, false);
        TextView titleTv = emailEntry.findViewById(R.id.view_ext_info_entry_title);
        TextView nameTv = emailEntry.findViewById(R.id.view_ext_info_entry_value);
        ImageView iconIv = emailEntry.findViewById(R.id.view_ext_info_entry_icon);

        titleTv.setVisibility(View.GONE);
        nameTv.setText(extension.getEmail());
        iconIv.setImageResource(R.drawable.sht_ic_email_blue);
        emailEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", extension.getEmail(), null));
                // if somebody can handle the intent :)
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                } else {
                    Toast.makeText(ExtensionInfoActivity.this, R.string.no_emai_client_found, Toast.LENGTH_SHORT).show();
                }
            }

        });
        emailEntry.setOnLongClickListener(v -> copyEmailOnLongClick(v));
        extrasLayout.addView(emailEntry);
    }

    /**
     * Returns the display height minus the content view's top and the action bar height, for
     * example 2000 minus 0 minus 150 gives 1850. With no action bar, nothing is subtracted for it.
     */
    public int getAvailableHeight() {
        WindowManager wm = getWindowManager();

        Point size = new Point();
        int statusBarHeight = (getSupportActionBar() != null ? getSupportActionBar().getHeight() : 0);
        int contentTop = ((ViewGroup) findViewById(android.R.id.content)).getTop();

        wm.getDefaultDisplay().getSize(size);
        return size.y - contentTop - statusBarHeight;
    }

    /**
     * Views are bound and listeners attached before the extension is known, so a click cannot
     * arrive before the early returns below have either set the extension or finished the
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extension_info);

        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);

        contentLayout = findViewById(R.id.content);
        favoriteButton = contentLayout.findViewById(R.id.activity_extension_info_favorite);
        extensionText = contentLayout.findViewById(R.id.activity_extension_info_ext);
        contentLayout = findViewById(R.id.content);
        extrasLayout = findViewById(R.id.activity_extension_info_extras);
        avatarView = contentLayout.findViewById(R.id.activity_extension_info_avatar);
        avatarView.setPresenceIconScaleFactor(6);
        presenceText = contentLayout.findViewById(R.id.activity_extension_info_presence_main);
        textsLayout = contentLayout.findViewById(R.id.linear_layout_extension_info_texts);
        buttonsLayout = contentLayout.findViewById(R.id.linear_layout_extension_info_buttons);
        callFrame = contentLayout.findViewById(R.id.frame_layout_extension_info_call);
        presenceDetailsLayout = findViewById(R.id.linear_layout_extension_info_presence_details);
        statusMessageLayout = findViewById(R.id.linear_layout_extension_info_presence_status_message);
        lastSeenLayout = findViewById(R.id.linear_layout_extension_info_presence_last_seen);
        devicesLayout = findViewById(R.id.linear_layout_extension_info_presence_devices);
        lastSeenText = findViewById(R.id.textview_activity_extension_info_last_seen);
        devicesText = findViewById(R.id.textview_activity_extension_info_presence_devices);
        statusMessageText = findViewById(R.id.textview_activity_extension_info_status_message);
        chatBadge = findViewById(R.id.activity_extension_info_chat_notification);

        nameText = contentLayout.findViewById(R.id.activity_extension_info_name);
        scrollView = findViewById(R.id.activity_extension_info_parallax_scroll);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        contentLayout.findViewById(R.id.activity_extension_info_call).setOnClickListener(this);
        // A long press opens the call options dialog instead of dialing directly; the handler
        // returns true, so the normal click does not also fire.
        contentLayout.findViewById(R.id.activity_extension_info_call).setOnLongClickListener(view -> showCallOptionsDialog(view));
        contentLayout.findViewById(R.id.activity_extension_info_call_voicemail).setOnClickListener(this);
        contentLayout.findViewById(R.id.activity_extension_info_call_email).setOnClickListener(this);
        contentLayout.findViewById(R.id.activity_extension_info_favorite).setOnClickListener(this);
        contentLayout.findViewById(R.id.activity_extension_info_call_to_bottom).setOnClickListener(this);
        contentLayout.findViewById(R.id.activity_extension_info_chat).setOnClickListener(this);

        extension = getIntent().getParcelableExtra(EXTRA_EXTENSION);
        if (extension == null) {
            finish();
            return;
        }

        // Replaces the parceled copy with the app's current entry keyed by extension number; an
        // extension no longer in that map closes the screen.
        extension = App.getInstance().extensions.get(extension.getExtension());
        if (extension == null) {
            finish();
            return;
        }

        // Loaded before populateViews, because populateViews sets the favorite button's selected
        // state from this field.
        favorite = isFavorite();
        contentLayout.findViewById(R.id.activity_extension_info_favorite).setSelected(favorite);
        populateViews();

        setupChatButton();
        updateCallButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The monitor menu is inflated only when the PBX config enables the call_monitor service;
        // returning true shows the menu either way, possibly empty.
        if (PbxwareConfig.getInstance(this).isServiceEnabled("call_monitor")) {
            getMenuInflater().inflate(R.menu.activity_extension_info, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.activity_extension_info_call_monitor:
                // With no monitoring command configured, the item falls through to the default
                // handling and nothing is dialed.
                if (App.getInstance().profile.getMonitoringCommand().isEmpty()) {
                    return super.onOptionsItemSelected(item);
                }
                // Dials the monitoring command followed by the extension number, with " (Call
                // Monitor)" added to the display name; unlike the call button, this screen stays
                // open.
                startActivity(OngoingCallActivity.createMakeCallIntent(this, App.getInstance().profile.getMonitoringCommand() + extension.getExtension(), extension.getName() + " (Call Monitor)", false));
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private boolean showCallOptionsDialog(View view) {
        String name = extension.getName();
        CallbackDialogs.instance.buildCallDialog(view.getContext(), extension.getExtension(), name).create().show();
        return true;
    }

    /**
     * Copies the address with the "copied" string as the clip label; returning true consumes the
     * long press so the click handler does not run.
     */
    private boolean copyEmailOnLongClick(View view) {
        String lbl = getBaseContext().getString(R.string.copied);
        AppUtils.copyToClipboard(getBaseContext(), lbl, extension.getEmail());
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here pairs with unregister in onPause, so presence events are delivered
        // only while the screen is in the foreground; the immediate updatePresence covers changes
        // missed while paused.
        EventBus.getDefault().register(this);
        updatePresence();
        // Each time the screen resumes, it scrolls back to the top after 300 ms.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, 0);
            }
        }, 300L);
    }

    @Override
    public void onPause(){
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Presence comes from the app-wide map keyed by extension number. The status message row is
     * hidden for only one combination: status icon 4, status code 0 and no status message. The
     * main status text is coloured only when the online status is 1. An online extension shows its
     * device summary, and any other shows last-seen text. With no presence entry the avatar icon
     * is set to 0, the details are hidden and the status text becomes invisible but keeps its
     * space.
     */
    private void updatePresence() {
        ExtensionPresence presence = App.getInstance().presences.get(extension.getExtension());
        if (null != presence) {
            if (presence.getStatusIcon() == 4 && presence.getStatusCode() == 0
                    && (presence.getStatusMessage() == null || presence.getStatusMessage().isEmpty()))
                statusMessageLayout.setVisibility(View.GONE);
            else
                statusMessageLayout.setVisibility(View.VISIBLE);

            avatarView.setPresenceIcon(presence.getStatusIcon());
            presenceText.setText(presence.getOnlineStatus() == 1 ? AppUtils.colorize(presence.getStatusText(), ContextCompat.getColor(this, presence.getStatusColor())) : presence.getStatusText());
            statusMessageText.setText(AppUtils.colorize(presence.getDisplayStatus(), ContextCompat.getColor(this, presence.getStatusColor())));

            presenceDetailsLayout.setVisibility(View.VISIBLE);
            presenceText.setVisibility(View.VISIBLE);

            if (presence.getOnlineStatus() == 1) {
                devicesText.setText(presence.getDeviceSummary(this));
                lastSeenLayout.setVisibility(View.GONE);
                devicesLayout.setVisibility(View.VISIBLE);
            } else {
                lastSeenText.setText(presence.getLastSeenText());
                lastSeenLayout.setVisibility(View.VISIBLE);
                devicesLayout.setVisibility(View.GONE);
            }

        } else {
            avatarView.setPresenceIcon(0);
            presenceDetailsLayout.setVisibility(View.GONE);
            presenceText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, both gaining and losing focus, because the avatar height
        // needs the measured sizes of the other blocks.
        adjustAvatarHeight();
    }

    /**
     * Builds one phone row. The SMS button appears only when the profile allows SMS and has a
     * filed SMS number. When callEnable is false, the call button is made INVISIBLE so the row
     * keeps its spacing. A tap on call dials without closing the screen, a long press on call
     * opens the call options dialog, and a long press anywhere else on the row copies the number.
     */
    private void addPhoneNumberEntry(String phoneLabel, String phoneNumber, boolean callEnable) {

        View phoneEntry = LayoutInflater.from(ExtensionInfoActivity.this).inflate(R.layout.list_item_phone_numbers, extrasLayout, false);

        TextView numberTv = phoneEntry.findViewById(R.id.list_item_phone_numbers_number);
        TextView labelTv = phoneEntry.findViewById(R.id.list_item_phone_numbers_label);
        ImageView smsButton = phoneEntry.findViewById(R.id.list_item_sms_button);
        ImageView callButton = phoneEntry.findViewById(R.id.list_item_call_button);

        numberTv.setText(phoneNumber);
        labelTv.setText(phoneLabel);

        if (App.getInstance().profile.isSmsPermissionsEnabled() && !App.getInstance().profile.getFiledSmsNumber().isEmpty()) {
            smsButton.setVisibility(View.VISIBLE);
            smsButton.setOnClickListener(v -> sendSmsToNumber(phoneNumber, v));
        }

        if (callEnable) {
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(OngoingCallActivity.createMakeCallIntent(ExtensionInfoActivity.this, phoneNumber, phoneLabel ,false));
                }
            });
            callButton.setOnLongClickListener(v -> {
                Context ctx = v.getContext();
                CallbackDialogs.instance.buildCallDialog(ctx, phoneNumber, phoneLabel).create().show();
                return true;
            });
        } else {
            callButton.setVisibility(View.INVISIBLE);
        }
        phoneEntry.setOnLongClickListener(v -> copyNumberOnLongClick(phoneNumber, v));

        extrasLayout.addView(phoneEntry);
    }

    /**
     * Normalizes the number and checks it against the PBX country prefix. An invalid number opens
     * the edit dialog prefilled with the normalized value, and a valid one opens an SMS
     * conversation addressed in E.164 form.
     */
    private void sendSmsToNumber(String text, View v) {

        int countryCode = App.getInstance().profile.getPbxCountryPrefix();

        // Sanitize and validate
        String phoneNumber = SmsConversation.Companion.normalizeNumber(text);
        if (!PhoneNumbers.isValidNumberForCountry(phoneNumber, countryCode))
            showInvalidNumberDialog(phoneNumber);
        else {
            SmsConversation conversation = new SmsConversation(PhoneNumbers.formatE164(phoneNumber, countryCode));
            SmsActivity.SmsLauncher.openConversation(getBaseContext(), conversation);
        }
    }
    private boolean copyNumberOnLongClick(String number, View v) {
        String lbl = getBaseContext().getString(R.string.copied);
        AppUtils.copyToClipboard(getBaseContext(), lbl, number);
        return true;
    }

    private void showInvalidNumberDialog(String number) {
        FragmentManager fm = getSupportFragmentManager();
        // The dialog is built with its required flag set and a description naming the PBX country
        // code; the edited value comes back through validate and onConfirm below.
        InputDialogFragment fragment = InputDialogFragment.newInstanceWithRequired(getString(R.string.sms_number_invalid), getString(R.string.sms_number_invalid_description, PhoneNumbers.formatCountryCode(App.getInstance().profile.getPbxCountryPrefix())), number, true);
        fragment.setInputType(InputType.TYPE_CLASS_PHONE);
        fragment.show(fm, "fragment_edit_number");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionPresenceUpdated event) {
        Logger.logDebug(TAG, "[onEvent ExtensionPresenceUpdated]");
        // Only reacts to updates for this extension's number; Objects.equals keeps a null on
        // either side from throwing.
        if (extension != null && Objects.equals(extension.getExtension(), event.getExtension())) {
            updatePresence();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionsPresenceRefreshed event) {
        Logger.logDebug(TAG, "[onEvent ExtensionsPresenceRefreshed]");
        // A bulk refresh may have changed this extension too, so it always re-reads presence.
        updatePresence();
    }

    /**
     * Returns null when the input is acceptable, otherwise the error text to show. After
     * normalization, the number must be an optional plus, a first digit from 1 to 9 and then 1 to
     * 14 more digits, so 2 to 15 digits in all: "0123" fails for its leading zero, while "+12"
     * passes this step. It must then also be possible for the PBX country prefix.
     */
    @Override
    public String validate(String input) {
        if (input == null || input.isEmpty())
            return getString(R.string.sms_validate_empty_number);
        else {
            int countryCode = App.getInstance().profile.getPbxCountryPrefix();

            String number = SmsConversation.Companion.normalizeNumber(input);
            if (!number.matches("^\\+?[1-9]\\d{1,14}$")) {
                return getString(R.string.sms_validate_e164);
            } else if (!PhoneNumbers.isPossibleNumberForCountry(number, countryCode) ) {
                return getString(R.string.sms_number_corrected_invalid);
            }
        }
        return null;
    }

    @Override
    public void onConfirm(String input) {
        // Null or empty input is ignored. The possibility check is repeated, so a number that
        // slips past validate shows a toast instead of opening a conversation.
        if (input != null && !input.isEmpty()) {
            String number = SmsConversation.Companion.normalizeNumber(input);
            int countryCode = App.getInstance().profile.getPbxCountryPrefix();
            if (PhoneNumbers.isPossibleNumberForCountry(number, countryCode)) {
                SmsConversation conversation = new SmsConversation(PhoneNumbers.formatE164(number, countryCode));
                SmsActivity.SmsLauncher.openConversation(getBaseContext(), conversation);
            } else { // This case shoudn't happen, but just in case..
                Toast
                    .makeText(getBaseContext(), getString(R.string.sms_number_corrected_invalid), Toast.LENGTH_LONG)
                    .show();
            }
        }
    }

    /**
     * Observes the chat row for this extension's user id, with the activity as lifecycle owner so
     * updates stop when it is destroyed. The badge shows the unread count, capped so that 7 shows
     * "7" and 150 shows "99+"; zero unread or no chat row hides it.
     */
    private void observeChatUnreadCount() {
        App.getInstance().roomDb.getChatDao().getChatLiveData(extension.getUserId()).observe(this, new Observer<Chat>() {
            @Override
            public void onChanged(Chat chat) {
                if (chat != null && chat.unread > 0) {
                    String unreadString = String.valueOf(chat.unread);
                    unreadString = chat.unread > 99 ? "99+" : unreadString;
                    chatBadge.setVisibility(View.VISIBLE);
                    chatBadge.setText(unreadString);
                } else {
                    chatBadge.setVisibility(View.GONE);
                }
            }
        });
    }

}
