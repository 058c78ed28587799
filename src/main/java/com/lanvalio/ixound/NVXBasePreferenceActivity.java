/*
 * Preference-screen counterpart of the base activity, listening on the greenrobot EventBus between
 * onResume and onPause. It opens the call screen on every call-fragment event and returns to
 * IxoundActivity when disconnected or when a clear is pending. It shows the dialog for each known
 * dialog event type and toasts acknowledgements of the network_set command. onStart and onStop
 * keep the shared LemonDataExchange counter paired. It has no volume toast and no transfer dialog.
 */
package com.lanvalio.ixound;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.ixound.lemon.NVXUtils;

import de.greenrobot.event.EventBus;

public class NVXBasePreferenceActivity extends PreferenceActivity {
	/** TAG for log purpose */
	private static final String TAG = "NVXBasePreferenceActivity";

	public void onEvent(final NVXEvent.onConnectEvent event) {
		if (!LemonDataExchange.getDefault().isConnected()) {
			clearActivity();
		}
	}

	/**
	 * There is no class check here, so every call-fragment event starts CallActivity and clears
	 * the CallManager flag.
	 */
	public void onEvent(final NVXEvent.SelectCallFragmentEvent event) {
		// start the call Activity
		Log.d(TAG, "start CallActivity");
		Intent intent = new Intent(NVXBasePreferenceActivity.this, CallActivity.class);
		startActivity(intent);
		CallManager.delayCallBackgroundWatcher = false;
	}

	/**
	 * Same mapping as the base activity, except that DIALOG_TRANSFER and DIALOG_END_CFE match no
	 * branch and show nothing here.
	 */
	public void onEvent(final NVXEvent.DialogEvent event) {
		// password is change succesfully
		if (event.type == NVXEvent.type.DIALOG_PWD_CHANGE_OK) {
			new AlertDialog.Builder(this).setTitle(R.string.dialog_title_pwd_skype).setMessage(R.string.dialog_message_pwd_change_ok)
					.setNegativeButton(R.string.dismiss, null).show();

			// password is not changed because of an error
		} else if (event.type == NVXEvent.type.DIALOG_PWD_CHANGE_FAIL) {
			Context context = getApplicationContext();
			// The username field carries the error value; decodeSkypeError maps it to a string
			// resource id that is formatted into the message.
			String skyperror = context.getString(LemonDataExchange.getDefault().decodeSkypeError(event.username));
			final String message = context.getString(R.string.dialog_message_pwd_change_ko, skyperror);
			new AlertDialog.Builder(this).setTitle(R.string.dialog_title_pwd_skype).setMessage(message).setNegativeButton(R.string.dismiss, null)
					.show();

			// skype signin is fail ,error to authorize the login and connect it to gateway
		} else if (event.type == NVXEvent.type.DIALOG_SKYPE_SIGNIN_FAIL) {
			Context context = getApplicationContext();
			String skyperror = context.getString(LemonDataExchange.getDefault().decodeSkypeError(event.username));
			final String message = context.getString(R.string.dialog_message_skype_signin_fail, skyperror);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title_skype_signin_fail).setMessage(message).setNegativeButton(R.string.dismiss, null).show();

			// skype signin hasn t the good statues
		} else if (event.type == NVXEvent.type.DIALOG_SKYPE_SIGNIN_FAIL_SYSTEM_ERROR) {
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

		} else if (event.type == NVXEvent.type.DIALOG_DUPLICATE_IP) {
			new AlertDialog.Builder(this).setTitle(R.string.pref_network_ip_address).setMessage(R.string.dialog_ip_already_in_use)
					.setNegativeButton(R.string.dismiss, null).show();
		}
	}

	/**
	 * Runs on the main thread. Only acknowledgements whose cmd matches network_set show a long
	 * toast, using the string resource id carried in the event.
	 */
	public void onEventMainThread(final NVXEvent.ToastCmdAckEvent event) {
		if (NVXUtils.safeEquals(event.cmd, "network_set")) {
			Toast.makeText(getApplicationContext(), event.textId, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configuration config = getResources().getConfiguration();
		// Screens with a smallest width under 400 dp are locked to portrait.
		if (config.smallestScreenWidthDp < 400) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers without an isRegistered check, so it relies on onPause having unregistered
		// before the next onResume.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Raises the shared started-activity count that onStop lowers, then applies any pending
		// clear request.
		LemonDataExchange.increment();
		if (LemonDataExchange.getDefault().isClearActivity()) {
			clearActivity();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		LemonDataExchange.decrement();
	}

	/**
	 * Resets the pending flag, then starts IxoundActivity with CLEAR_TOP and NEW_TASK. CLEAR_TOP
	 * closes the activities above an existing IxoundActivity rather than clearing the whole task.
	 */
	private void clearActivity() {
		LemonDataExchange.getDefault().resetClearActivity();
		Intent intent = new Intent(this, IxoundActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
