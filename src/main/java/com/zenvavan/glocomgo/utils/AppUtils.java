/*
 * Gathers static Android helpers shared by the app's screens: SIP URI parsing and caller
 * identification, contact lookup, text spans for search matches, dialogs, keyboard, vibration and
 * clipboard actions, height animations for views, password rule checks, storage paths and a
 * persistent install ID. Caller identification runs getCallerInfo through normalizeNumber and
 * extractQuoted, then the app's extension map and conference lookup, then lookupContactInfo and
 * queryContact against the phone's contacts. Many helpers read App.getInstance() and its profile,
 * so they assume the application object and a loaded profile exist. The only state kept here is
 * the cached ID behind getUniqueId.
 */
package com.zenvavan.glocomgo.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.roomdb.Recent;
import com.zenvavan.glocomgo.ui.contacts.Contact;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.android.material.tabs.TabLayout;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class AppUtils {

    /**
     * Caches the install ID after its first load or creation; access is guarded by getUniqueId
     * being synchronized.
     */
    private static String uniqueId;

    /**
     * Returns true only for a recent entry whose type is not 0, 2 or 3, whose number does not
     * start with '*', and whose name is empty; failing any of those gives false at once.
     */
    public static boolean isRegularEntry(Recent recent) {
        if (recent.getType() == 0 || recent.getType() == 2 || recent.getType() == 3) return false;
        if (recent.getNumber().startsWith("*")) return false;
        return recent.getName().isEmpty();
    }

    /**
     * Scans every service ActivityManager reports as running and stops at the first whose class
     * name equals serviceClass's name. With checkForegroundService set, that match's foreground
     * flag is the result; otherwise a match alone gives true. No match, or no App instance, gives
     * false.
     */
    public static boolean isServiceRunning(final Class<?> serviceClass, boolean checkForegroundService) {
        ActivityManager manager = null;
        if (App.getInstance() != null) {
            manager = (ActivityManager) App.getInstance().getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        }
        if (App.getInstance() != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    if (checkForegroundService) {
                        return service.foreground;
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True on API level 25 (Android 7.1) and below.
     */
    public static boolean isLegacyAndroid() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1;
    }

    /**
     * Compares height over width of the system display with 16:9; for example 1080×2400 pixels
     * gives about 2.22, so true. The metrics follow the current orientation, so a landscape
     * display gives a ratio below 1 and false.
     */
    public static boolean isLongScreen() {
        float screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        float screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        return (screenHeight / screenWidth > 1.77777778f);
    }

    /**
     * Only AppCompatActivity contexts are checked for finishing or destroyed state; null gives
     * false, and any other context, such as an application or service context, counts as alive.
     */
    public static boolean isActivityAlive(Context context) {
        if (context == null) return false;
        if (context instanceof AppCompatActivity) {
            Activity activity = (Activity) context;

            // Activity.isDestroyed exists only from API 17, so older devices can only be checked
            // with isFinishing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return false;
                }
            } else {
                if (activity.isFinishing()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Null gives false; otherwise the whole text must match Android's email address pattern, not
     * just contain an address.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Maps a phone number to a flag drawable named after its region code, returning 0 when parsing
     * fails, no region is found or no drawable has that name. libphonenumber uses defaultRegion to
     * read numbers written without a leading + and country code.
     */
    public static int getCountryFlagResId(Context context, String number, String defaultRegion) {
        Logger.debug("Utils", "getCountryIconResId number=" + number + " defaultRegion=" + defaultRegion);

        Phonenumber.PhoneNumber phoneNumber;
        try {
            phoneNumber = PhoneNumberUtil.getInstance().parse(number, defaultRegion);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        if (PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumber) == null) return 0;

        // For example a number beginning +44 resolves to region "GB", so the drawable looked up is
        // "gb".
        String drawableName = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumber).toLowerCase();
        if (drawableName.equals("do")) {
            // "do" is a keyword, so this drawable is named "d_"
            drawableName = "d_";
        }

        return getDrawableResId(context, drawableName);
    }

    /**
     * Resolves a drawable by name in the app's own package at runtime; Resources.getIdentifier
     * returns 0 when no such drawable exists.
     */
    public static int getDrawableResId(Context context, String drawableName) {
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    /**
     * Extracts the SIP user part and, when the profile has a tenant code, strips that code only if
     * what remains is exactly one extension long. Input without "sip:" gives an empty string.
     */
    public static String normalizeNumber(@NonNull String uri) {
        String profileNumber = App.getInstance().profile.getTenantCode();

        if (!uri.contains("sip:")) return "";

        // Takes the text between the first "sip:" and the next "@"; for "\"Bob\" <sip:12101@pbx>"
        // this is "12101". Without an "@" the whole remainder is kept.
        String number = uri.split("sip:")[1].split("@")[0];

        if (!TextUtils.isEmpty(profileNumber)) {
            int extensionLength;
            if (App.getInstance().profile.getExtension() != null) {
                extensionLength = App.getInstance().profile.getExtension().length();
            } else {
                // Falls back to a length of 3 when the profile has no extension set.
                extensionLength = 3;
            }

            // Example: tenant code "12" with a 3-digit extension turns "12101" into "101", while
            // "121010" (length 6, not 5) and "99101" are returned unchanged.
            if (number.startsWith(profileNumber) && number.length() == (extensionLength + profileNumber.length())) {
                number = number.substring(profileNumber.length(), number.length());
            }
        }

        return number;
    }

    /**
     * Same SIP user extraction as normalizeNumber, without tenant-code stripping.
     */
    public static String extractSipUser(String uri) {
        if (!uri.contains("sip:")) return "";

        return uri.split("sip:")[1].split("@")[0];
    }

    /**
     * Finds matches for filter and applies highlight.
     */
    public static void highlightMatches(@NonNull TextView textView, @NonNull String filter, boolean matchFromWordBeginning) {
        // Both sides are lowercased so matching ignores case; positions found in this lowercased
        // copy are applied to the spannable built from the original text.
        final String ORIGINAL = textView.getText().toString().toLowerCase();
        final String FILTER = filter.toLowerCase().trim();

        Spannable spannable = new SpannableString(textView.getText());

        // Each space-separated word of the filter is matched on its own, so "jo sm" marks
        // occurrences of both "jo" and "sm".
        String[] filterArray = FILTER.split(" ");

        for (int i = 0; i < filterArray.length; i++) {
            String singleFilter = filterArray[i];

            int index = ORIGINAL.indexOf(singleFilter, 0);

            // if a filter part is not found, no highlight is applied at all
            if (index == -1) {
                return;
            }

            // check for all matches and apply highlight if valid
            for (int offset = 0; offset < ORIGINAL.length() && index != -1; offset = index + 1) {
                index = ORIGINAL.indexOf(singleFilter, offset);

                if (index != -1) {
                    if (matchFromWordBeginning) {
                        // apply highlight only from beginning of a word
                        if (index <= 0 || String.valueOf(ORIGINAL.charAt(index - 1)).matches("\\s")) {
                            spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), index, index + singleFilter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        // apply highlight also when match is inside word
                        spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), index, index + singleFilter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }

        // The text is replaced only once every filter word was found, so an early return leaves
        // the view's text untouched.
        textView.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Looks up the phone's contacts by number and returns the first row's display name and photo
     * thumbnail URI. An empty number, missing READ_CONTACTS permission or no match gives an empty
     * name and a null URI; a null display name also becomes an empty string.
     */
    public static @NonNull Pair<String, String> lookupContactInfo(@NonNull final String number) {
        String name = "", avatarUrl = null;

        if (!TextUtils.isEmpty(number)) {
            Cursor cursor = queryContact(number);

            // The cursor is closed in finally, so it is released even if reading a column throws.
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToNext();
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    avatarUrl = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return Pair.create(name != null ? name : "", avatarUrl);
    }

    public static String getAvatarUrl(String avatar) {
        return "https://" + App.getInstance().profile.getServerAddress() + ":" + App.getInstance().profile.getSslPort() + "/avatars/" + avatar;
    }

    /**
     * Same URL as getAvatarUrl, wrapped for Glide with a fixed User-Agent header so image requests
     * carry the app's name and build.
     */
    public static GlideUrl getAvatarGlideUrl(String avatar) {
        String avatarUrl = "https://" + App.getInstance().profile.getServerAddress() + ":" + App.getInstance().profile.getSslPort() + "/avatars/" + avatar;
        LazyHeaders headers = new LazyHeaders.Builder()
                .addHeader("User-Agent", "gloCOM Android 6.4+build.240")
                .build();
        return new GlideUrl(avatarUrl, headers);
    }

    /**
     * Runs the contacts provider's phone lookup for a number, projecting the contact ID, display
     * name and photo thumbnail URI. Returns null when READ_CONTACTS is not granted; otherwise the
     * caller owns the cursor and must close it.
     */
    @Nullable
    private static Cursor queryContact(String number) {
        if (!PermissionUtils.hasPermission(App.getInstance(), Manifest.permission.READ_CONTACTS))
            return null;
        // The number is URI-encoded before being appended, so characters such as '+', '#' or
        // spaces stay inside the path segment.
        Uri processingUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        return App.getInstance().getContentResolver().query(processingUri, new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        }, null, null, null);
    }

    /**
     * Like lookupContactInfo, but builds a Contact with ID, name and photo URI from the first
     * matching row, returning null when permission is missing or nothing matches.
     */
    public static @Nullable
    Contact findContact(String number) {
        Contact contact = null;
        Cursor cursor = queryContact(number);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();

                contact = new Contact();
                contact.setId(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
                contact.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                contact.setPhotoUri(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contact;
    }

    /**
     * Resolves a display name and avatar for a SIP URI. The number is normalized, then stripped of
     * a tenant prefix and a caller-ID command prefix; voicemail and music-on-hold commands get
     * fixed labels; otherwise the quoted display name wins, then an extension, then a conference,
     * then the phone's contacts, and last the bare number. The second value is a GlideUrl, a
     * thumbnail URI string or null.
     */
    public static @NonNull Pair<String, Object> getCallerInfo(String uri) {
        String profileNumber = App.getInstance().profile.getTenantCode();
        String number = normalizeNumber(uri);
        String callerId = App.getInstance().preferences.getString("CALLER_ID_NUMBER", "");

        // Unlike normalizeNumber, this strips the tenant code whenever the number starts with it,
        // whatever the remaining length; an empty tenant code removes nothing.
        if (number.startsWith(profileNumber)) {
            number = number.substring(profileNumber.length());
        }

        // Remove prefix containing caller id information
        if (number.startsWith(App.getInstance().profile.getCidListCommand() + "*" + callerId + "*")) {
            // Example: with list command "*42" and saved caller ID "555", "*42*555*0123" becomes
            // "0123".
            number = number.replace(App.getInstance().profile.getCidListCommand() + "*" + callerId + "*", "");
        }

        // The display name comes from the first quoted part of the URI, e.g. "Bob" in "\"Bob\"
        // <sip:101@pbx>"; it stays empty when the URI has no quotes.
        String name = AppUtils.extractQuoted(uri);
        Object avatarUrl = null;

        // Service numbers are checked after prefix stripping and return a localized label with no
        // avatar, skipping every lookup.
        if (number.equals(App.getInstance().profile.getVoicemailCommand())) {
            return new Pair<>(App.getInstance().getString(R.string.voicemail), null);
        }

        if (number.equals(App.getInstance().profile.getMusicOnHoldCommand())) {
            return new Pair<>(App.getInstance().getString(R.string.music_on_hold), null);
        }

        // Extensions and conferences are consulted only when the URI carried no quoted name; an
        // extension also supplies the avatar through getAvatarGlideUrl.
        if (name.isEmpty()) {
            Extension extension = App.getInstance().extensions.get(number);

            if (extension != null) {
                if (TextUtils.isEmpty(name)) {
                    name = extension.getName();
                }

                avatarUrl = getAvatarGlideUrl(extension.getAvatar());
            } else {
                Conference conference = App.getInstance().pwEventRouter.findConferenceByConferenceId(number);

                if (conference != null) {
                    name = conference.getName();
                }
            }
        }

        // Phone contacts are tried when no name was found or the name is just the number itself.
        // The contact's thumbnail replaces any avatar found earlier, even when it is null.
        if (name.isEmpty() || Objects.equals(name, number)) {
            Pair<String, String> contactInfo = AppUtils.lookupContactInfo(number);
            if (contactInfo.first != null) {
                name = (String) contactInfo.first;
            }

            avatarUrl = contactInfo.second;
        }

        // With no name from any source, the normalized number itself is shown.
        if (name.isEmpty()) {
            return new Pair<>(number, avatarUrl);
        } else {
            return new Pair<>(name, avatarUrl);
        }
    }

    /**
     * Returns the text between the first two double quotes, or an empty string when the text
     * contains no quote.
     */
    public static String extractQuoted(String item) {
        String result = "";

        try {
            // Splitting "\"Bob\" <sip:101@pbx>" on quotes gives ["", "Bob", " <sip:101@pbx>"], so
            // index 1 is the quoted text; the second split finds no quote there and leaves it as
            // is.
            String[] tempSplit = item.split("\"");

            if (tempSplit.length > 1) {
                String[] newSplit = tempSplit[1].split("\"");
                result = newSplit[0];
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sets the refresh indicator through View.post, so the change runs on the UI thread in a later
     * message and may be requested from other threads.
     */
    public static void setRefreshingSafe(@NonNull final SwipeRefreshLayout layout, final boolean refreshing) {
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.setRefreshing(refreshing);
            }
        });
    }

    /**
     * Underlines only the first case-insensitive occurrence of filter, e.g. "sm" in "John Smith"
     * spans 5 to 7. A text equal to the filter is underlined whole; no match returns an unstyled
     * copy, and null text returns an empty builder.
     */
    public static SpannableStringBuilder underlineMatch(CharSequence textToUnderline, String filter) {
        if (textToUnderline != null) {
            final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(textToUnderline);
            final String lowerCaseFilter = filter.toLowerCase();

            if (!textToUnderline.toString().toLowerCase().contains(lowerCaseFilter)) {
                return stringBuilder;
            }

            int spanStart = 0;
            int spanEnd = textToUnderline.length();

            if (!textToUnderline.toString().toLowerCase().equals(lowerCaseFilter)) {
                spanStart = textToUnderline.toString().toLowerCase().indexOf(lowerCaseFilter);
                spanEnd = (spanStart + lowerCaseFilter.length());
            }

            UnderlineSpan span = new UnderlineSpan();
            stringBuilder.setSpan(span, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return stringBuilder;
        }

        return new SpannableStringBuilder("");
    }

    /**
     * Resolves the title and message string resources, then shows them through showAlertDialog.
     */
    public static void showAlertByResId(Context context, int title, int message) {
        String strTitle = context.getString(title);
        String strMessage = context.getString(message);
        showAlertDialog(context, strTitle, strMessage);
    }

    public static void showAlertDialog(Context context, String title, String message) {
        // A null context shows nothing; otherwise the dialog has a single OK button whose null
        // listener just dismisses it.
        if (context == null) {
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AlertDialog);
            dialog.setTitle(title);//set alertdialog title
            dialog.setMessage(message);//set alertdialog message
            dialog.setPositiveButton(R.string.ok, null);
            dialog.show();//Show Dialog
        }
    }

    /**
     * Toggles the soft keyboard for the window the edit text is attached to, showing it when
     * hidden and hiding it when shown.
     */
    public static void toggleKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), 2, 0);
    }

    /**
     * Gives a 30 ms vibration; Vibrator.vibrate needs the VIBRATE permission.
     */
    public static void vibrateDevice(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);
    }

    /**
     * Returns a code for each rule the password breaks: 1 shorter than 8 characters, 2 no
     * uppercase letter, 3 no lowercase letter, 4 no digit, 5 none of the symbols ! % * _ -, 6 a
     * character other than ASCII letters, digits and those symbols. Codes are added in the order
     * 1, 3, 2, 4, 5, 6; "abc" gives [1, 2, 4, 5], an empty password gives all six, and an empty
     * list means every rule passes.
     */
    public static ArrayList<Integer> getPasswordProblems(String password) {
        ArrayList<Integer> list = new ArrayList<>();
        String[] patterns = {
                ".*[a-z]+.*",
                ".*[A-Z]+.*",
                ".*[\\d]+.*",
                ".*[\\!%\\*_\\-]+.*",
                "^[A-Za-z\\d\\!%\\*_\\-]+$"
        }; // lowercase, uppercase, number, special char, allowed chars only

        if (password.length() < 8) {
            list.add(1);
        }

        if (!password.matches(patterns[0])) {
            list.add(3);
        }

        if (!password.matches(patterns[1])) {
            list.add(2);
        }

        if (!password.matches(patterns[2])) {
            list.add(4);
        }

        if (!password.matches(patterns[3])) {
            list.add(5);
        }

        if (!password.matches(patterns[4])) {
            list.add(6);
        }

        return list;
    }

    /**
     * Shrinks a visible view from its measured height to zero, then sets it GONE on the last
     * frame; views that are not shown are left alone.
     */
    public static void collapseView(final View view) {
        if (!view.isShown()) return;

        final int initialHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Duration in milliseconds equals the height in dp, e.g. 300 px at density 2 lasts 150 ms.
        animation.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }

    /**
     * Applies one foreground color span over the full text; with SPAN_INCLUSIVE_EXCLUSIVE, text
     * later inserted at the start takes the color too, while text appended at the end does not.
     */
    public static CharSequence colorize(String text, int color) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);

        spannableStringBuilder.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return spannableStringBuilder;
    }

    public static void setTabTypeface(TabLayout tabLayout, Typeface typeface) {
    }

    /**
     * themeColors holds the normal tab text colour, then the selected tab's text and indicator colour.
     */
    public static void applyTabColors(TabLayout tabLayout, int[] themeColors) {
        // themeColors needs at least two entries, or this throws ArrayIndexOutOfBoundsException.
        tabLayout.setTabTextColors(themeColors[0], themeColors[1]);
        tabLayout.setSelectedTabIndicatorColor(themeColors[1]);
    }

    /**
     * Formats minutes:seconds with at least two digits each; minutes are not folded into hours, so
     * 3,725,000 ms gives "62:05".
     */
    public static String formatDuration(long msec) {
        long seconds = (msec / 1000) % 60;
        long minutes = (msec / 1000) / 60;

        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Copies value as plain text and shows the label itself as the confirmation toast; without a
     * clipboard service a failure toast is shown instead.
     */
    public static void copyToClipboard(final @NonNull Context context, final @Nullable String label, final @NonNull String value) {
        ClipboardManager clipboard = (android.content.ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            android.content.ClipData clip = android.content.ClipData.newPlainText(label,
                    value);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, label, Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(context, context.getString(R.string.failed_to_copy_to_clipboard),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the system display density and truncates, e.g. 10 dp at density 2.625 gives 26 px.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (((float) dp) * density);
    }

    /**
     * Measures the view's full height, starts it at zero height and VISIBLE, then grows it to that
     * height; on the last frame it switches to WRAP_CONTENT so later content changes can resize
     * it.
     */
    public static void expandView(final View view) {
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Duration follows the same height-in-dp rule as collapseView.
        animation.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }

    /**
     * Maps a ContactsContract phone type to a localized label; types without a case, such as
     * TYPE_OTHER, keep the main label.
     */
    public static String getPhoneTypeLabel(Context context, int type) {
        String label = context.getString(R.string.number_type_main);

        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                label = context.getString(R.string.number_type_main);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                label = context.getString(R.string.number_type_mobile);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                label = context.getString(R.string.number_type_home);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                label = context.getString(R.string.number_type_work);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                label = context.getString(R.string.number_type_callback);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                label = context.getString(R.string.number_type_company_main);
                break;
        }

        return label;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Returns one random UUID per app install, read from or written to the PREF_UNIQUE_ID
     * preferences file on the first call and cached afterwards. Being synchronized keeps
     * concurrent first calls from creating two IDs; clearing app data removes the file, so a new
     * ID is made.
     */
    public synchronized static String getUniqueId(Context context) {
        if (uniqueId == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "PREF_UNIQUE_ID", Context.MODE_PRIVATE);
            uniqueId = sharedPrefs.getString("PREF_UNIQUE_ID", null);
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("PREF_UNIQUE_ID", uniqueId);
                // commit writes synchronously, so the ID is on disk before it is returned.
                editor.commit();
            }
        }
        return uniqueId;
    }

    /**
     * Builds a folder path under the external storage root from the app name with spaces replaced
     * by underscores, e.g. "My App" gives "<root>/My_App".
     */
    public static String getAppFolder() {
        String appName = App.getInstance().getString(R.string.app_name).replace(" ", "_");
        return Environment.getExternalStorageDirectory() + "/" + appName;
    }

    /**
     * Same folder as getAppFolder, followed by "<version>.apk" with version used as given.
     */
    public static String getApkPath(String version) {
        String appName = App.getInstance().getString(R.string.app_name).replace(" ", "_");
        return Environment.getExternalStorageDirectory() + "/" + appName + "/" + version + ".apk";
    }

    /**
     * Keeps the part of the build string before "+", so the label reads "<app name> Android v6.4".
     */
    public static String getAppVersionLabel() {
        String appVersion = "6.4+build.240".split("\\+")[0];

        return App.getInstance().getString(R.string.app_name) + " Android v" + appVersion;
    }

    /**
     * Scales wall-clock milliseconds to nanoseconds, so the value only changes in steps of
     * 1,000,000 and does not come from System.nanoTime's monotonic clock.
     */
    public static long currentTimeNanos() {
        return System.currentTimeMillis() * 1000 * 1000;
    }

    /**
     * context must be an Activity because of the cast below; nothing happens when no view has
     * focus.
     */
    public static void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

        View currentFocus = ((Activity) context).getCurrentFocus();

        if (currentFocus == null) return;

        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }
}
