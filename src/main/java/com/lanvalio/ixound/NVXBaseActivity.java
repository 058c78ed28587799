/*
 * Base activity that reacts to application-wide events from the greenrobot EventBus. It opens the
 * call screen, returns to IxoundActivity when the connection is lost or a clear is pending, shows
 * a single reused volume toast, and shows the alert dialog that each dialog event type maps to. It
 * receives events only between onResume and onPause, because it registers and unregisters there.
 * onStart and onStop increment and decrement a shared counter in LemonDataExchange. The transfer
 * dialog keeps its username in fields that onClick reads and then resets.
 */
package com.lanvalio.ixound;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.ixound.view.VolumeBarView;

import de.greenrobot.event.EventBus;

public class NVXBaseActivity extends Activity implements DialogInterface.OnClickListener{
	/** TAG for log purpose */
	public static final String TAG = NVXBaseActivity.class.getName();
	/** the toast used for volume */
	private Toast mVolumeToast = null;
	/** Transfer alert Dialog */
	private AlertDialog mTransfer = null;
	/** Username to transfer */
	private String mUsername = null;	

	// All the events which allow to refresh the current status of activity
	/**
	 * Event to start the incall Activity
	 */
	public void onEvent(final NVXEvent.SelectCallFragmentEvent event) {
		// Compares the runtime class name, so when this instance is itself a CallActivity nothing
		// is started and the static flag below is left unchanged.
		if (!CallActivity.class.getName().equals(this.getClass().getName())) {
			// start the call Activity
			Log.d(TAG, "start CallActivity");
			Intent intent = new Intent(NVXBaseActivity.this, CallActivity.class);
			startActivity(intent);
			// The static flag shared through CallManager is cleared only on the path that
			// requested the call screen.
			CallManager.delayCallBackgroundWatcher = false;
		}
	}

	public void onEvent(final NVXEvent.onConnectEvent event) {
		// The connect event also reports a lost connection; only when LemonDataExchange says it is
		// not connected is the task reset to IxoundActivity.
		if (!LemonDataExchange.getDefault().isConnected()) {
			clearActivity();
		}
	}

	/**
	 * Event to decide if we show or not the volume bar
	 */
	public void onEvent(final NVXEvent.ShowVolumeEvent event) {
		final int textId;
		final int iconId;

		// Maps the numeric type to a label and icon: 0 gives the speaker label, 2 gives the
		// handset label and icon, and 5 gives the music label. Every other value, such as 1 or 3,
		// falls to the ring label.
		switch (event.type) {
		case 0:
			textId = R.string.toast_speaker_volume;
			iconId = R.drawable.ic_volume;
			break;

		case 2:
			textId = R.string.toast_handset_volume;
			iconId = R.drawable.ic_handset;
			break;

		case 5:
			textId = R.string.pref_sounds_music_volume;
			iconId = R.drawable.ic_volume;
			break;

		default:
			textId = R.string.toast_ring_volume;
			iconId = R.drawable.ic_volume;
			break;
		}

		// The toast and its inflated layout are built once and kept, so later volume events update
		// the same toast's view instead of building a new one.
		if (mVolumeToast == null) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.toast_volume, (ViewGroup) findViewById(R.id.toast_volume_root));

			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(textId);

			ImageView image = (ImageView) layout.findViewById(R.id.icon);
			image.setImageResource(iconId);

			VolumeBarView volume = (VolumeBarView) layout.findViewById(R.id.volume);
			// Stores the event as a view tag keyed by R.id.volume; the update branch below reads
			// it back to tell whether the volume type changed.
			volume.setTag(R.id.volume, event);

			mVolumeToast = new Toast(getApplicationContext());
			mVolumeToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			mVolumeToast.setDuration(Toast.LENGTH_SHORT);
			mVolumeToast.setView(layout);
		} else {
			View layout = mVolumeToast.getView();
			VolumeBarView volume = (VolumeBarView) layout.findViewById(R.id.volume);

			// text, icon update
			NVXEvent.ShowVolumeEvent volumeEvent = (NVXEvent.ShowVolumeEvent) volume.getTag(R.id.volume);
			// Text and icon are rewritten only when the type differs from the stored event, for
			// example going from 0 to 2. For the same type, only the bar's tag is replaced.
			if (volumeEvent == null || volumeEvent.type != event.type) {
				TextView text = (TextView) layout.findViewById(R.id.text);
				text.setText(textId);
				text.setTag(R.id.volume, event);

				ImageView image = (ImageView) layout.findViewById(R.id.icon);
				image.setImageResource(iconId);
			}

			volume.setTag(R.id.volume, event);
			// The view is reused rather than replaced, so invalidate is what makes the bar redraw
			// for the new event.
			volume.invalidate();
		}
		// Reached on both the creation path and the reuse path, so every volume event shows the
		// toast.
		mVolumeToast.show();
	}

	/**
	 * Each recognised dialog type shows one dialog on this activity; a type that matches no branch
	 * shows nothing.
	 */
	public void onEvent(final NVXEvent.DialogEvent event) {
		// password is change succesfully
		if (event.type == NVXEvent.type.DIALOG_PWD_CHANGE_OK) {
			new AlertDialog.Builder(this).setTitle(R.string.dialog_title_pwd_skype).setMessage(R.string.dialog_message_pwd_change_ok)
					.setNegativeButton(R.string.dismiss, null).show();

			// password is not changed because of an error
		} else if (event.type == NVXEvent.type.DIALOG_PWD_CHANGE_FAIL) {
			final String message;
			Context context = getApplicationContext();
			// In the failure branches the event's username field carries the error value.
			// decodeSkypeError turns it into a string resource id, which is formatted into the
			// message.
			String skyperror = context.getString(LemonDataExchange.getDefault().decodeSkypeError(event.username));
			message = context.getString(R.string.dialog_message_pwd_change_ko, skyperror);
			new AlertDialog.Builder(this).setTitle(R.string.dialog_title_pwd_skype).setMessage(message).setNegativeButton(R.string.dismiss, null)
					.show();

			// skype signin is fail ,error to authorize the login and connect it to gateway
		} else if (event.type == NVXEvent.type.DIALOG_SKYPE_SIGNIN_FAIL) {
			final String message;
			Context context = getApplicationContext();
			String skyperror = context.getString(LemonDataExchange.getDefault().decodeSkypeError(event.username));
			message = context.getString(R.string.dialog_message_skype_signin_fail, skyperror);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title_skype_signin_fail).setMessage(message).setNegativeButton(R.string.dismiss, null).show();
		}

		// skype signin hasn t the good statues
		else if (event.type == NVXEvent.type.DIALOG_SKYPE_SIGNIN_FAIL_SYSTEM_ERROR) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title_skype_signin_fail).setMessage(R.string.dialog_message_skype_system_error)
					.setNegativeButton(R.string.dismiss, null).show();

			// skype signin timeout
		} else if (event.type == NVXEvent.type.DIALOG_SKYPE_SIGNIN_FAIL_TIMEOUT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title_skype_signin_fail).setMessage(R.string.dialog_message_skype_timeout)
					.setNegativeButton(R.string.dismiss, null).show();

			// skype signout system error
		} else if (event.type == NVXEvent.type.DIALOG_SKYPE_SIGNOUT_FAIL_SYSTEM_ERROR) {
			new AlertDialog.Builder(this).setTitle(R.string.dialog_title_skype_signout_fail).setMessage(R.string.dialog_message_skype_system_error)
					.setNegativeButton(R.string.dismiss, null).show();

			// skype signout timeout
		} else if (event.type == NVXEvent.type.DIALOG_SKYPE_SIGNOUT_FAIL_TIMEOUT) {
			new AlertDialog.Builder(this).setTitle(R.string.dialog_title_skype_signout_fail).setMessage(R.string.dialog_message_skype_timeout)
					.setNegativeButton(R.string.dismiss, null).show();

			// skype eula
		} else if (event.type == NVXEvent.type.DIALOG_EULA) {
			new AlertDialog.Builder(this).setTitle(R.string.dialog_title_eula).setMessage(R.string.dialog_message_eula)
					.setNegativeButton(R.string.ok, null).show();

			// transfer or call
		} else if (event.type == NVXEvent.type.DIALOG_TRANSFER) {
			// Kept in a field because the list choice arrives later through onClick, which needs
			// the name.
			mUsername = event.username;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Passing this as the item listener routes the chosen row to onClick. The cancel
			// button has no listener, so cancelling leaves mTransfer and mUsername set.
			builder.setTitle(mUsername).setNegativeButton(R.string.cancel, null).setItems(R.array.dialog_transfer, this);
			// The shown dialog is stored so that onClick can match it by identity and
			// finishCallEvent can dismiss it.
			mTransfer = builder.show();

			// provisioning error user
		} else if (event.type == NVXEvent.type.DIALOG_PROVISIONING_ERROR_EXISTING_ACCOUNT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.provisioning_dialog_create_account).setMessage(R.string.provisioning_dialog_exist_account)
					.setNegativeButton(R.string.dismiss, null).show();

			// provisioning error mac
		} else if (event.type == NVXEvent.type.DIALOG_PROVISIONING_ERROR_EXISTING_MAC) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.provisioning_dialog_create_account).setMessage(R.string.provisioning_dialog_exist_mac)
					.setNegativeButton(R.string.dismiss, null).show();

			// provisioning error user and mac
		} else if (event.type == NVXEvent.type.DIALOG_PROVISIONING_ERROR_EXISTING_BOTH) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.provisioning_dialog_create_account).setMessage(R.string.provisioning_dialog_exist_mac_email)
					.setNegativeButton(R.string.dismiss, null).show();

			// show the cfe message
		} else if (event.type == NVXEvent.type.DIALOG_END_CFE) {
			new AlertDialog.Builder(this).setTitle(R.string.dialog_title_cfe).setMessage(R.string.dialog_message_cfe)
					.setNegativeButton(R.string.dismiss, null).show();
			// The CFE end state is cleared right after its dialog has been shown.
			LemonDataExchange.clearCfeEnd();

			// duplicated ip
		} else if (event.type == NVXEvent.type.DIALOG_DUPLICATE_IP) {
			new AlertDialog.Builder(this).setTitle(R.string.pref_network_ip_address).setMessage(R.string.dialog_ip_already_in_use)
					.setNegativeButton(R.string.dismiss, null).show();
		}

	}

	/**
	 * Runs on the main thread and dismisses any open transfer choice; mTransfer itself is not
	 * reset here.
	 */
	public void onEventMainThread(final NVXEvent.finishCallEvent event) {
		if (mTransfer != null) {
			mTransfer.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Configuration config = getResources().getConfiguration();
		// Screens whose smallest width is under 400 dp, such as 360 dp phones, are locked to
		// portrait; wider screens keep the default orientation.
		if(config.smallestScreenWidthDp < 400) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		} 
		Log.i(TAG, "my own dp " + config.smallestScreenWidthDp);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The isRegistered check keeps the activity from registering twice, which EventBus
		// rejects.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Every started activity raises the shared count and onStop lowers it again, so the two
		// calls must stay paired.
		LemonDataExchange.increment();
		// A clear request that is still pending is applied as soon as an activity starts.
		if (LemonDataExchange.getDefault().isClearActivity()) {
			clearActivity();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		LemonDataExchange.decrement();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Any touch or key input restarts the application's idle timer.
		IxoundApplication.resetIdleTimer();
	}

	@Override
	public void onDestroy() {
		// Drops the cached toast and the view inflated for it.
		mVolumeToast = null;
		super.onDestroy();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the transfer dialog is handled. Row 0 places a SIP call to the stored name and row
		// 1 blind-transfers to it. After any row the fields are reset, so a second click does
		// nothing.
		if (dialog == mTransfer) {
			switch (which) {
			case 0:
				LemonDataExchange.getDefault().makeSipCall(mUsername, null);
				break;

			case 1:
				LemonDataExchange.getDefault().makeBlindTransfer(mUsername);
				break;
			}
			mTransfer = null;
			mUsername = null;
		}

	}

	/**
	 * Resets the pending-clear flag first so that a later onStart does not clear again, then
	 * launches IxoundActivity with FLAG_ACTIVITY_CLEAR_TASK.
	 */
	protected void clearActivity() {
		Log.d("NVXBaseActivity", "intent new IxoundActivity " + this);
		LemonDataExchange.getDefault().resetClearActivity();
		Intent intent = new Intent(this, IxoundActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
}
