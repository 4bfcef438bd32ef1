/*
 * Phone keypad view: it inflates a full or compact layout, wires twelve keys plus call, delete,
 * add-number and send-SMS actions, and edits a number field that suppresses the soft keyboard. Key
 * presses play a tone and, when a listener is set, insert the character at the cursor and report
 * it. Each text change looks up a contact on the disk executor and relabels add-number on the main
 * thread; afterTextChanged toggles delete, add-number and SMS visibility. The field's focusable
 * flag marks cursor use: touching sets it, emptying the field or calling clears it, and unfocused
 * edits act at the end.
 */
package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StyleableAttrIds;
import com.zenvavan.glocomgo.sip.service.ToneHelper;
import com.zenvavan.glocomgo.ui.contacts.Contact;
import com.zenvavan.glocomgo.ui.phone.call.CallbackDialogs;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import me.grantland.widget.AutofitHelper;

public class Dialpad extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {

	public static final String TAG = Dialpad.class.getSimpleName();

	View dialer1Button;
	private static int TONE_DURATION_MS = 100;
	private ToneHelper tonePlayer = new ToneHelper(AudioManager.STREAM_DTMF, 70);
	private EditText numberField;
	private boolean tonesEnabled = true;
	private DialpadListener listener;
	private TextView addNumberView;
	private TextView sendSmsView;
	private View callButton;
	private ImageView deleteButton;

	/**
	 * Private preferences file used only to remember the last dialed number for placeCall.
	 */
	private SharedPreferences prefs;

	boolean compact;
	boolean addNumberEnabled = false;
	boolean sendSmsEnabled = false;

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContent(attrs);
	}

	/**
	 * With no selection or a non-focusable field the value is appended; otherwise it replaces the
	 * selection and the cursor goes one past the start, which fits the single characters passed
	 * here. "123" with the cursor at 1 and "9" gives "1923", cursor 2.
	 */
	private void insertAtCursor(String value) {
		int start = numberField.getSelectionStart();
		int end = numberField.getSelectionEnd();
		if (start < 0 || !numberField.isFocusable()) {
			numberField.append(value);
		}
		else {
			String number = numberField.getText().toString();
			StringBuilder sb = new StringBuilder(number);
			numberField.setText(sb.substring(0, start) + value + sb.substring(end, sb.length()));
			numberField.setSelection(start + 1);
		}
	}

	private void onLongPressConfirmed(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
		placeCall(true);
	}

	private void onAddNumberClicked(@SuppressWarnings("unused") View v) {
		String number = numberField.getText().toString();
		if (listener != null) listener.onAddNumberRequested(number);
	}

	private void onSendSmsClicked(@SuppressWarnings("unused") View v) {
		String number = numberField.getText().toString();
		if (listener != null) listener.onSendSmsRequested(number);
	}

	/**
	 * An empty field recalls the last dialed number instead of calling, so a second press calls
	 * it. With no listener a non-empty number is left untouched. The field is cleared and made
	 * unfocusable before the listener runs.
	 */
	private void placeCall(boolean callback) {
		String number = numberField.getText().toString();

		if (number.isEmpty()) {
			numberField.setText(prefs.getString("LAST_DIALED_NUMBER", ""));
		} else if (listener != null) {
			prefs.edit().putString("LAST_DIALED_NUMBER", number).apply();
			numberField.setText("");
			numberField.setFocusable(false);
			listener.onCallRequested(number, callback);
		}
	}

	private void setContent(AttributeSet attrs) {

		// Without attributes the full layout is used and both extra actions stay disabled.
		if(attrs != null) {

			TypedArray typedArray = getContext().obtainStyledAttributes(
					attrs, StyleableAttrIds.dialpad, 0, 0);
			try {
				this.compact = typedArray.getBoolean(0, false);
				this.addNumberEnabled = typedArray.getBoolean(1, false);
				this.sendSmsEnabled = typedArray.getBoolean(2, false);
			} finally {
				typedArray.recycle();
			}
		}

		removeAllViews();

		this.prefs = getContext().getSharedPreferences("Dialpad", Context.MODE_PRIVATE);

		final LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		View layout = LayoutInflater.from(getContext()).inflate(compact ? R.layout.view_dialpad_compact : R.layout.view_dialpad, this, true);

		callButton = findViewById(R.id.view_dialpad_call);
		numberField = findViewById(R.id.view_dialpad_number);
		addNumberView = findViewById(R.id.addNumberTextView);
		sendSmsView = findViewById(R.id.sendSMSTextView);
		deleteButton = findViewById(R.id.view_dialpad_del);

		numberField.setText("");
		// From API 21 the soft keyboard does not open on focus, so digits come from the keys.
		if (Build.VERSION.SDK_INT >= 21) {
			numberField.setShowSoftInputOnFocus(false);
		}

		numberField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the field makes it focusable so the user can place a cursor; returning
				// false lets the field handle the touch normally.
				if (Build.VERSION.SDK_INT >= 21) {
					numberField.setFocusableInTouchMode(true);
				}

				return false;
			}
		});

		deleteButton.setVisibility(INVISIBLE);

		findViewById(R.id.dialpad);


		AutofitHelper.create(numberField);

		dialer1Button = layout.findViewById(R.id.dialer_1);
		View dialer2Button = layout.findViewById(R.id.dialer_2);
		View dialer3Button = layout.findViewById(R.id.dialer_3);
		View dialer4Button = layout.findViewById(R.id.dialer_4);
		View dialer5Button = layout.findViewById(R.id.dialer_5);
		View dialer6Button = layout.findViewById(R.id.dialer_6);
		View dialer7Button = layout.findViewById(R.id.dialer_7);
		View dialer8Button = layout.findViewById(R.id.dialer_8);
		View dialer9Button = layout.findViewById(R.id.dialer_9);
		View dialerStarButton = layout.findViewById(R.id.dialer_star);
		View dialer0Button = layout.findViewById(R.id.dialer_0);
		View dialerPoundButton = layout.findViewById(R.id.dialer_pound);

		// Each tag is {tone id, key code}: onClick plays the first and maps the second to a
		// character, onLongClick checks the second. Star and pound use tones 10 and 11.
		dialer1Button.setTag(new int[]{1, KeyEvent.KEYCODE_1});
		dialer2Button.setTag(new int[]{2, KeyEvent.KEYCODE_2});
		dialer3Button.setTag(new int[]{3, KeyEvent.KEYCODE_3});
		dialer4Button.setTag(new int[]{4, KeyEvent.KEYCODE_4});
		dialer5Button.setTag(new int[]{5, KeyEvent.KEYCODE_5});
		dialer6Button.setTag(new int[]{6, KeyEvent.KEYCODE_6});
		dialer7Button.setTag(new int[]{7, KeyEvent.KEYCODE_7});
		dialer8Button.setTag(new int[]{8, KeyEvent.KEYCODE_8});
		dialer9Button.setTag(new int[]{9, KeyEvent.KEYCODE_9});
		dialerStarButton.setTag(new int[]{10, KeyEvent.KEYCODE_STAR});
		dialer0Button.setTag(new int[]{0, KeyEvent.KEYCODE_0});
		dialerPoundButton.setTag(new int[]{11, KeyEvent.KEYCODE_POUND});

		dialer1Button.setOnClickListener(this);
		dialer2Button.setOnClickListener(this);
		dialer3Button.setOnClickListener(this);
		dialer4Button.setOnClickListener(this);
		dialer5Button.setOnClickListener(this);
		dialer6Button.setOnClickListener(this);
		dialer7Button.setOnClickListener(this);
		dialer8Button.setOnClickListener(this);
		dialer9Button.setOnClickListener(this);
		dialerStarButton.setOnClickListener(this);
		dialer0Button.setOnClickListener(this);
		dialerPoundButton.setOnClickListener(this);

		// When present, a short press calls normally and a long press opens the callback dialog.
		if(callButton != null) {
			callButton.setOnClickListener(this);
			callButton.setOnLongClickListener(this::onCallButtonLongClick);
		}

		if(addNumberView != null) {
			addNumberView.setOnClickListener(this::onAddNumberClicked);
		}

		if(sendSmsView != null) {
			// Without an SMS number the SMS action is hidden and add-number is centered.
			if(App.getInstance().profile.getFiledSmsNumber().isEmpty()) {
				sendSmsView.setVisibility(GONE);
				addNumberView.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			sendSmsView.setOnClickListener(this::onSendSmsClicked);
		}

		// These flags only set the initial state; afterTextChanged recomputes both actions on
		// every edit.
		if(addNumberEnabled == false && addNumberView != null) {
			addNumberView.setVisibility(GONE);
		}

		if(sendSmsEnabled == false && sendSmsView != null) {
			sendSmsView.setVisibility(GONE);
		}
		deleteButton.setOnClickListener(this);

		// Long presses exist only on 1 (voicemail), 0 (plus sign) and delete (clear all).
		dialer1Button.setOnLongClickListener(this);
		dialer0Button.setOnLongClickListener(this);
		deleteButton.setOnLongClickListener(this);

		numberField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				Logger.debug(TAG, "onTextChanged: " + s);
				final String number = s.toString();
				// An empty field skips the lookup; afterTextChanged hides the add-number action in
				// that case.
				if (number.isEmpty()) return;

				// Look up the contact off the main thread, then update the view on it
				App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> {
					Contact c = AppUtils.findContact(number);
					App.getInstance().getAppExecutors().getMainThreadExecutor().execute(() -> showContact(c));
				});
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {

				deleteButton.setVisibility((s.length() == 0) ? INVISIBLE : VISIBLE);

				if(s.length() != 0 && addNumberEnabled) {

					addNumberView.setVisibility(VISIBLE);
				}
				else {
					addNumberView.setVisibility(GONE);
				}

				// The SMS action needs text, the enabled attribute and a non-empty SMS number on
				// the profile.
				if(s.length() != 0  && sendSmsEnabled && !App.getInstance().profile.getFiledSmsNumber().isEmpty()) {
					sendSmsView.setVisibility(VISIBLE);
				}
				else {
					sendSmsView.setVisibility(GONE);
				}
				
				// Clearing focusability on empty text sends the next key press down the append
				// path of insertAtCursor.
				if(s.length() == 0) {
					numberField.setFocusable(false);
				}
			}

			// A matched contact turns the add-number action into a disabled, greyed name label, so
			// an existing contact cannot be added again; no match restores the clickable label.
			private void showContact(Contact c) {
				if (c != null) {
					int blackGreyColor = ContextCompat.getColor(getContext(), R.color.grey_black_1000);
					addNumberView.setText(c.getName());
					addNumberView.setTextColor(blackGreyColor);
					addNumberView.setEnabled(false);
				} else {
					addNumberView.setText(R.string.add_number);
					addNumberView.setTextColor(getResources().getColorStateList(R.color.selector_text_button));
					addNumberView.setEnabled(true);
				}
			}
		});
	}

	/**
	 * An unfocusable field acts as if the cursor were at the end. A selection is removed whole;
	 * otherwise the character before the cursor goes. "1234" unfocused gives "123"; with the
	 * cursor at 2 it gives "134" and the cursor moves to 1.
	 */
	void deleteDigit() {
		String number = numberField.getText().toString();

		if (number.isEmpty())return;

		int start = numberField.getSelectionStart();
		int end = numberField.getSelectionEnd();

		if(!numberField.isFocusable()) {
			start = numberField.length();
			end = start;
		}

		// Nothing is deleted with no selection (-1) or a cursor at the very start.
		if (start == -1 || (start == end && start == 0)) {
			return;
		}

		if (start != end) {
			numberField.setText(number.substring(0, start) + number.substring(end, number.length()));
			numberField.setSelection(start);
		} else {
			numberField.setText(number.substring(0, start - 1) + number.substring(start, number.length()));
			numberField.setSelection(start - 1);
		}
	}

	public boolean onCallButtonLongClick(@SuppressWarnings("unused") View v) {
		String number = numberField.getText().toString();

		// Returning false leaves the long press unconsumed, so the ordinary click can still follow
		// on release.
		if (number.isEmpty()) return false;

		Context context = getContext();
		if (context != null) {
			AlertDialog.Builder builder = CallbackDialogs.instance.buildCallDialog(context, number, "");

			// The confirm action that places a callback call is attached only when the profile has
			// a callback number, the one the dialog offers (CallbackDialogs) and the callback uses.
			if (!App.getInstance().profile.getPhoneNumber().isEmpty())
				builder.setPositiveButton(R.string.confirm, this::onLongPressConfirmed);

			builder.show();
		}
		return true;
	}

	public void playTone(int tone) {
		tonePlayer.playTone(tone, TONE_DURATION_MS);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.view_dialpad_del) {
			deleteDigit();

		} else if (v.getId() == R.id.view_dialpad_call) {
			placeCall(false);

		} else {
			// Every other clicked view is treated as a key and must carry the int[] tag set in
			// setContent.
			int[] tagRef = (int[]) v.getTag();

			if (tonesEnabled) {
				playTone(tagRef[0]);
			}

			// The tone plays regardless, but without a listener the key neither edits the field
			// nor is reported.
			if (listener != null) {
				String value = "";
				switch (tagRef[1]) {
					case KeyEvent.KEYCODE_0:
						value = "0";
						break;
					case KeyEvent.KEYCODE_1:
						value = "1";
						break;
					case KeyEvent.KEYCODE_2:
						value = "2";
						break;
					case KeyEvent.KEYCODE_3:
						value = "3";
						break;
					case KeyEvent.KEYCODE_4:
						value = "4";
						break;
					case KeyEvent.KEYCODE_5:
						value = "5";
						break;
					case KeyEvent.KEYCODE_6:
						value = "6";
						break;
					case KeyEvent.KEYCODE_7:
						value = "7";
						break;
					case KeyEvent.KEYCODE_8:
						value = "8";
						break;
					case KeyEvent.KEYCODE_9:
						value = "9";
						break;
					case KeyEvent.KEYCODE_STAR:
						value = "*";
						break;
					case KeyEvent.KEYCODE_POUND:
						value = "#";
						break;
				}

				// The field is updated first, then the listener gets just the one character.
				insertAtCursor(value);
				listener.onDigitPressed(value);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {

		// A long press on delete clears the whole number even without a listener.
		if (v.getId() == R.id.view_dialpad_del) {
			numberField.setText("");
			numberField.setFocusable(false);
			return true;
		}

		int[] tagRef = (int[]) v.getTag();

		DialpadListener l = listener;
		if (l == null) return true;

		// Returning true stops the click that would follow, so a long press on 0 inserts only "+",
		// with no "0" and no tone.
		if (tagRef[1] == KeyEvent.KEYCODE_1) {
			l.onVoicemailRequested();
		} else if (tagRef[1] == KeyEvent.KEYCODE_0) {
			insertAtCursor("+");
		}

		return true;
	}

	/**
	 * Gives the action the same disabled look as a matched contact; a later text change's lookup
	 * can replace it.
	 */
	public void setAddNumberText(String text) {

		if(addNumberView != null) {
			addNumberView.setText(text);
			addNumberView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_black_1000));
			addNumberView.setEnabled(false);
		}
	}

	public void setCallButtonShown(boolean visible) {
		findViewById(R.id.view_dialpad_call_wrapper).setVisibility(visible ? VISIBLE : GONE);
	}

	public void setConnectionState(int connectionState) {
		if (callButton == null) return;

		// 0 shows the green button, 2 yellow, and 1 or any other value grey.
		switch (connectionState) {
			case 2:
				callButton.setBackgroundResource(R.drawable.yellow_button);
				break;
			case 1:
				callButton.setBackgroundResource(R.drawable.grey_button);
				break;
			case 0:
				callButton.setBackgroundResource(R.drawable.green_button);
				break;
			default:
				callButton.setBackgroundResource(R.drawable.grey_button);
		}
	}

	public void setDelButtonIcon(int drawableId) {
		deleteButton.setImageResource(drawableId);
	}

	public void setDialpadListener(DialpadListener listener) {
		this.listener = listener;
	}

	public void setNumberTextColor(int color) {
		numberField.setTextColor(color);
	}

	public void setTonesEnabled(boolean tonesEnabled) {
		this.tonesEnabled = tonesEnabled;
	}

	/**
	 * The second argument of onCallRequested is true only for the call placed from the confirmed
	 * long-press dialog; the SMS and add-number callbacks get the field's whole text.
	 */
	public interface DialpadListener {
		void onCallRequested(String number, boolean forced);
		default void onDigitPressed(String digit) {}
		default void onVoicemailRequested() {}
		void onSendSmsRequested(String number);
		void onAddNumberRequested(String number);
		default void onClearRequested() {}
		default void onNumberChanged(String number) {}
	}
}
