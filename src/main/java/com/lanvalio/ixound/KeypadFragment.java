/*
 * Android dialer keypad fragment: each key press feeds one character into a shared as-you-type
 * phone formatter, and the formatted text is shown and mirrored into CallManager.cachedNumber, so
 * a recreated view can rebuild it. onTouch dispatches by view id: digit and backspace keys act on
 * touch-down, and the call key acts on touch-up. After every touch with a non-empty number, a
 * RematchOneTask is queued, and its answer comes back as a RematchEvent through EventBus. The
 * fragment is registered on EventBus only between onResume and onPause. Long presses add special
 * actions on the call, 1, 0 and clear keys.
 */
package com.lanvalio.ixound;

import android.app.Fragment;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.ixound.lemon.NVXPhoneUtils;
import com.lanvalio.ixound.lemon.NVXUtils;
import com.lanvalio.ixound.lemon.RematchOneTask;

import de.greenrobot.event.EventBus;

/**
 * onTouch always returns false, so the platform still detects long presses; onLongClick then
 * adjusts what the earlier touch-down already typed.
 */
public class KeypadFragment extends Fragment implements View.OnTouchListener, View.OnLongClickListener {

	//** Used to manage phone number format */
	private AsYouTypeFormatter mFormatter;

	//** Text size in sp of the digits 0..9 */
	private int digitSp;

	//** Text size in sp of the lettering a..z */
	private int labelSp;

	//** Size in pixels of the icons */
	private int iconPx;

	//** Phone number entered so far */
	private TextView mNumber;

	//** Best match of the phone number from the contact list */
	private TextView mMatch;

	/**
	 * Hidden whenever digits are shown and made visible again by clearNumber, so it is visible
	 * only while the number is empty.
	 */
	private ImageView mLogoView;

	//** To store resource ID of the "redial" button */
	private int mRedialId;
	/** To store ressource Id of the "redial" icon  */
	private int mRedialDrawableId;

	/** root view of this fragment */
	private View _view;

	/** flag set if long press on the call button is detected */
	private boolean mLongClicked;

	/**
	 * Set in onCreateView when a cached number is restored; consumed once in onResume, after
	 * registration on EventBus.
	 */
	private boolean rematchAtStartup;
	/**
	 * Receives CallWithCurrentNumberEvent and places a call to the current
	 * number as digits.
	 */

	public void onEvent(NVXEvent.CallWithCurrentNumberEvent v) {
		// An empty number places no call, and CallManager.previousNumber is left untouched.
		if (mNumber.getText().length() > 0) {
			// Kept so a later call-key press on an empty keypad can bring this number back.
			CallManager.previousNumber = mNumber.getText().toString();
			LemonDataExchange.getDefault().makeCall(CallManager.previousNumber, null, false);
			clearNumber();
		}
	}

	/**
	 * Receives ResetNumberEvent and clears the number entered.
	 */
	public void onEvent(NVXEvent.ResetNumberEvent v) {
		clearNumber();
	}

	/**
	 * Receives RematchEvent with the match found for a number.
	 */
	public void onEvent(NVXEvent.RematchEvent r) {
		if (NVXUtils.safeEquals(r.username, mNumber.getText().toString())) // rematch can be called with a user that is different from the one being entered.
			mMatch.setText(r.rematchname);
		else
			mMatch.setText("");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Events reach this fragment only while it is resumed, so each onEvent handler runs only
		// while the views exist.
		EventBus.getDefault().register(this);

		// The flag is cleared first, so the restored number is rematched once per view creation,
		// not on every resume.
		if (rematchAtStartup) {
			rematchAtStartup = false;
			RematchOneTask rematchOneTask = new RematchOneTask();
			rematchOneTask.execute(mNumber.getText().toString()); // queue the task for rematching
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		_view = inflater.inflate( R.layout.keypad_view, container, false);

		/// -------------- Apply size based display density and window width factor. ------------
		float d = _view.getResources().getDisplayMetrics().density;
		int w = _view.getResources().getDisplayMetrics().widthPixels;
		int h = _view.getResources().getDisplayMetrics().heightPixels;

		// In landscape only half the width is used for the scale, as if the keypad fills half the
		// screen.
		if (w > h)
			w = w / 2;

		// Scale relative to a 400 dp wide keypad. Example: 1080 px at density 3 gives 360 dp, r =
		// 0.9, so digits are 36 sp, labels 10 sp and icons (48*0.9)*3 = 129 px.
		float r = (w/d) / 400;

		setDigitSp((int) (40 * r));
		setLabelSp((int) (12 * r));
		setIconPx((int) ((48 * r) * d));
		/// --------------------------------------------------------------------------------------


		mRedialId = getResources().getIdentifier("keypad_redial_button", "id", IxoundApplication.getInstance().getPackageName());
		// getIdentifier returns 0 when the resource does not exist; setUpImageButton checks for
		// this before wiring the redial key.
		mRedialDrawableId = getResources().getIdentifier("ic_redial", "drawable", IxoundApplication.getInstance().getPackageName());

		setUpButton(R.id.keypad_1_button, R.string.digit_1);
		setUpButton(R.id.keypad_2_button, R.string.digit_2, R.string.label_2);
		setUpButton(R.id.keypad_3_button, R.string.digit_3, R.string.label_3);
		setUpButton(R.id.keypad_4_button, R.string.digit_4, R.string.label_4);
		setUpButton(R.id.keypad_5_button, R.string.digit_5, R.string.label_5);
		setUpButton(R.id.keypad_6_button, R.string.digit_6, R.string.label_6);
		setUpButton(R.id.keypad_7_button, R.string.digit_7, R.string.label_7);
		setUpButton(R.id.keypad_8_button, R.string.digit_8, R.string.label_8);
		setUpButton(R.id.keypad_9_button, R.string.digit_9, R.string.label_9);
		setUpButton(R.id.keypad_0_button, R.string.digit_0, R.string.label_0);
		setUpButton(R.id.keypad_star_button, R.string.digit_star, R.string.nil);
		setUpButton(R.id.keypad_hash_button, R.string.digit_hash, R.string.nil);

		setUpImageButton(R.id.keypad_clear_button, R.drawable.ic_clear);
		setUpImageButton(mRedialId, mRedialDrawableId);
		setUpCallButton(R.id.keypad_call_button);

		// The formatter keeps state between calls, so it is cleared before a new number is built.
		mFormatter = NVXPhoneUtils.getDefault().getAsYouTypeFormatter();
		mFormatter.clear();

		mNumber = (TextView)_view.findViewById(R.id.phoneNumber);
		mMatch = (TextView)_view.findViewById(R.id.phoneMatch);
		mLogoView = (ImageView)_view.findViewById(R.id.logo_image);

		if (!NVXUtils.stringEmpty(CallManager.cachedNumber)) {
			// Separators are removed before the characters are fed back, so the formatter sees
			// only the dialled characters and applies its own layout.
			String num = PhoneNumberUtils.stripSeparators(CallManager.cachedNumber);

			setDigits(rewindFormatter(num));
			rematchAtStartup = true;
		}

		return _view;
	}

	/**
	 * Apply onTouch() events to a digit button.
	 */
	private void setUpButton (int buttonID, int digitID) {
		View view = _view.findViewById(buttonID);

		view.setOnTouchListener(this);
		view.setOnLongClickListener(this);

		TextView tv  = (TextView)view.findViewById(R.id.digit);
		tv.setText(digitID);
		tv.setTextSize(getDigitSp());
	}

	/**
	 * Apply onTouch() events to a digit button also having a letter. 
	 */
	private void setUpButton (int buttonID, int digitID, int labelID) {
		View view = _view.findViewById(buttonID);

		view.setOnTouchListener(this);
		view.setOnLongClickListener(this);

		TextView tv  = (TextView)view.findViewById(R.id.digit);
		tv.setText(digitID);
		tv.setTextSize(getDigitSp());

		tv = (TextView)view.findViewById(R.id.label);
		tv.setText(labelID);
		tv.setTextSize(getLabelSp());
		}

	private void setUpImageButton (int buttonID, int drawableID) {
		// Both ids must be positive; getIdentifier yields 0 for a missing resource.
		if (buttonID > 0 && drawableID > 0 ) { // skip when the resource is not found, e.g. redial is not available
			View view = _view.findViewById(buttonID);

			view.setOnTouchListener(this);
			view.setOnLongClickListener(this);

			int px = getIconPx();

			ImageView iv = (ImageView)view.findViewById(R.id.icon);
			iv.setLayoutParams(new FrameLayout.LayoutParams(px, px, Gravity.CENTER));
			iv.setImageResource(drawableID);
		}
	}

	private void setUpCallButton (int buttonID) {
		View view = _view.findViewById(buttonID);

		view.setOnTouchListener(this);
		view.setOnLongClickListener(this);

		int px = getIconPx();

		ImageView iv = (ImageView)view.findViewById(R.id.icon);
		iv.setLayoutParams(new FrameLayout.LayoutParams(px, px, Gravity.CENTER));
	}

	public int getLabelSp() {
		return labelSp;
	}

	public void setLabelSp(int labelSp) {
		this.labelSp = labelSp;
	}

	public int getDigitSp() {
		return digitSp;
	}

	public void setDigitSp(int digitSp) {
		this.digitSp = digitSp;
	}

	public int getIconPx() {
		return iconPx;
	}

	public void setIconPx(int iconPx) {
		this.iconPx = iconPx;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		int id = view.getId();

		if (id == R.id.keypad_0_button) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				inputDigit("0");
		} else if (id == R.id.keypad_1_button) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				inputDigit("1");
		} else if (id == R.id.keypad_2_button) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				inputDigit("2");
		} else if (id == R.id.keypad_3_button) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				inputDigit("3");
		} else if (id == R.id.keypad_4_button) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				inputDigit("4");
		} else if (id == R.id.keypad_5_button) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				inputDigit("5");
		} else if (id == R.id.keypad_6_button) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				inputDigit("6");
		} else if (id == R.id.keypad_7_button) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				inputDigit("7");
		} else if (id == R.id.keypad_8_button) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				inputDigit("8");
		} else if (id == R.id.keypad_9_button) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				inputDigit("9");
		} else if (id == R.id.keypad_star_button) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				inputDigit("*");
		} else if (id == R.id.keypad_hash_button) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				inputDigit("#");
		} else if (id == R.id.keypad_clear_button) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				// Back space pressed.
				String phone = PhoneNumberUtils.stripSeparators(mNumber.getText().toString());

				// Drops the last character. Example: "650555" gives end 5 and re-feeds "65055"; an
				// empty number keeps end at 0, feeds nothing and ends in clearNumber.
				int end = phone.length() - 1;

				if (end < 0)
					end = 0;

				setDigits(rewindFormatter(phone.subSequence(0, end)));

				// The backspace notification is sent only when no call is active, matching
				// notifyDTMF in inputDigit.
				if (!CallManager.callActive()) {
					// notify that a digit has been deleted
					LemonDataExchange.getDefault().notifyBackDTMF();
				}
			}
		} else if (id == R.id.keypad_call_button) {
			// Acting on touch-up rather than touch-down lets a long press on this key fire first
			// and set mLongClicked.
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				// Call pressed.
				if (mNumber.getText().length() > 0) {
					// With a call active, the typed text goes to makeInCallAction instead of
					// starting a new call.
					if (CallManager.callActive()) {
						// a call is active, the number entered is passed as an in-call action.
						LemonDataExchange.getDefault().makeInCallAction(mNumber.getText().toString()); 
					} else {
						CallManager.previousNumber = mNumber.getText().toString();
						LemonDataExchange.getDefault().makeCall(CallManager.previousNumber, null, false);
					}
					
					// The number is cleared here, so the rematch block below is skipped and
					// CallManager.previousNumber survives for the next rewind.
					clearNumber();
					
				} else if (mLongClicked) { 
					// The long press already placed the call; this touch-up only resets the flag
					// and does not rewind the previous number.
					mLongClicked = false; // clear long click flag.
					
				} else if (!Configurator.productFlavor("aa")){

					// rewind previous number if user hits call button.
					mNumber.setText(rewindFormatter(CallManager.previousNumber));
					// The previous number is restored once and then forgotten.
					CallManager.previousNumber = "";
					mLogoView.setVisibility(View.INVISIBLE);
				}
			}
		} else if (id == mRedialId) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				// Redial pressed.
				redial();
		}

		// This runs for every touch event on any key, moves included. A non-empty number drops the
		// stored previous number and queues a fresh rematch for the current text.
		if (mNumber.getText().length() > 0) {
			CallManager.previousNumber = "";

			RematchOneTask rematchOneTask = new RematchOneTask();
			rematchOneTask.execute(mNumber.getText().toString()); // queue the task for rematching
		}

		int count;

		count = mNumber.getText().length();

		// 10 and 13 are the lengths of the two fixed codes below, so the string comparisons run
		// only at those lengths.
		if (count == 10 || count == 13) {
			// check if the user has entered a magic key.
			if (mNumber.getText().equals("**256349##")) {
				IxoundApplication.storeInSharedPreference("ixoundTestModeAudio", true);
				IxoundApplication.storeInSharedPreference(":runtime:/alsa/plugins/speex/0/agc_bypass_disable", false);
				IxoundApplication.storeInSharedPreference(":runtime:/alsa/plugins/sabf/5/use_fmat_disable", false);

				// Display a quick toast to acknowledge the action.
				Toast.makeText(getActivity(), "show Audio Lab controls in sound Menu", Toast.LENGTH_SHORT).show();

				clearNumber();
			} else if (mNumber.getText().equals("##236466633**")) {
				// toggle admin mode when code entered
				if (LemonDataExchange.getDefault().testToggleAdminMode())
					Toast.makeText(getActivity(), "Admin Mode ON", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getActivity(), "Admin Mode OFF", Toast.LENGTH_SHORT).show();

				clearNumber();
			}
		}
		// Returning false leaves the event unconsumed, so pressed states and long-click detection
		// still work.
		return false;
	}

	/**
	 * Rebuilds the formatter state from scratch by feeding each character in order and returns the
	 * last formatted result; empty input returns "".
	 */
	private String rewindFormatter(CharSequence number) {
		mFormatter.clear();

		String num = "";

		for (int i = 0; i < number.length(); i++) {
			num = mFormatter.inputDigit(number.charAt(i));
		}

		return num;
	}

	private void clearNumber() {
		mNumber.setText("");
		mMatch.setText("");
		mFormatter.clear();
		// Emptying the cache stops the next onCreateView from restoring a number that was already
		// used or discarded.
		CallManager.cachedNumber = "";
		mLogoView.setVisibility(View.VISIBLE);
	}

	private void inputDigit(String button) {
		// Input of any length other than one character is ignored.
		if (button.length() == 1) {
			String number = mFormatter.inputDigit(button.charAt(0));

			mNumber.setText(number);
			CallManager.cachedNumber = number;

			if (!CallManager.callActive()) {
				// Key tones are notified only when no call is active.
				LemonDataExchange.getDefault().notifyDTMF(button);
			}

			mLogoView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * An empty string is routed to clearNumber so the match, formatter, cache and logo are reset
	 * together.
	 */
	private void setDigits(String phone) {
		if (phone.length() == 0) {
			clearNumber();
		} else {
			mNumber.setText(phone);
			CallManager.cachedNumber = phone;
			mLogoView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Each handled case returns true to consume the long press; other keys fall to default and
		// return false.
		boolean ret = true;
		switch(view.getId()) {
			case R.id.keypad_call_button:

				if (mNumber.getText().length() > 0) {
					CallManager.previousNumber = mNumber.getText().toString();
					// Same as the short-press call, except the last argument is true.
					LemonDataExchange.getDefault().makeCall(CallManager.previousNumber, null, true);
					clearNumber();
					// Tells the touch-up that follows not to rewind the previous number.
					mLongClicked = true;
				}
				break;
			case R.id.keypad_1_button:
				LemonDataExchange.getDefault().callVoicemail();
				clearNumber();
				break;
			case R.id.keypad_0_button:
				// Touch-down already typed a '0'. Its last character is dropped, the formatter is
				// rebuilt, and '+' is appended instead; "650" becomes "65+".
				String phone = PhoneNumberUtils.stripSeparators(mNumber.getText().toString());
				int end = phone.length() - 1;
				if (end < 0)
					end = 0;
				rewindFormatter(phone.subSequence(0, end));
				setDigits(mFormatter.inputDigit('+'));
				view.setPressed(false);
				break;
			case R.id.keypad_clear_button:
				clearNumber();
				view.setPressed(false);
				break;
			default:
				ret = false;
		}

		return ret;
	}

	private void redial() {
		// Redial fills the keypad only when nothing has been typed, using the last number stored
		// in preferences.
		if (mNumber.getText().length() == 0) {
			String previousNumber = IxoundApplication.getPrefs().getString("ixoundLastNumberRedial", "");

			if (!NVXUtils.stringEmpty(previousNumber))
				setDigits(rewindFormatter(previousNumber));
		}
	}
}
