/*
 * Main screen of the mail reader. onCreate wires the ten buttons to onClick, records install and
 * first-start times, starts ReaderService, asks for permissions, shows one-time tips, handles the
 * end of the trial, and finally routes the launching intent through handleIntent. onClick sends
 * each button to a dialog, an activity or a broadcast. Dialog choices are stored with Settings or
 * ReaderUtils, and the service is told about them by UI_ACTION broadcasts whose only extra is
 * named after the action and holds true. A premium purchase goes through IabHelper, and on success
 * premiumPurchased updates the stored premium state.
 */
package com.ixrino.email.reader.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.ixrino.email.reader.C;
import com.ixrino.email.reader.R;
import com.ixrino.email.reader.activity.helper.FilterDialog;
import com.ixrino.email.reader.activity.helper.InAppHelper;
import com.ixrino.email.reader.activity.helper.ReplacementsDialog;
import com.ixrino.email.reader.activity.helper.SchedulerDialog;
import com.ixrino.email.reader.data.TimeValue;
import com.ixrino.email.reader.service.ReaderService;
import com.ixrino.email.reader.util.ReaderUtils;
import com.ixrino.email.reader.util.Utils;
import com.ixrino.inapp.IabHelper;
import com.ixrino.inapp.IabResult;
import com.ixrino.inapp.Purchase;

import java.util.Arrays;
import java.util.List;

/**
 * The main screen: starts the reader service and leads to every job.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * An intent with this action opens the purchase flow, whether it creates the screen or reaches
	 * it later through onNewIntent.
	 */
	public static final String ACTION_BUY_PREMIUM = "com.ixrino.email.reader.BUY_PREMIUM";
	private static final int REQUEST_GET_ACCOUNTS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// onClick dispatches on the view id, so any button added here also needs a branch there,
		// or its clicks do nothing.
		for (int id : new int[] { R.id.buttonCheckNow, R.id.buttonAccounts, R.id.buttonCheckFrequency,
				R.id.buttonMuteHours, R.id.buttonBlacklist, R.id.buttonReplacements, R.id.buttonTestVoice,
				R.id.buttonSettings, R.id.buttonAbout, R.id.buttonGoPro }) {
			findViewById(id).setOnClickListener(this);
		}

		// A stored 0 means the install time was never set, so it is written only on the first
		// launch and kept after that.
		if (Settings.getLongPref(C.PrefKey.INSTALL_TIME_MILIS, 0L, this) == 0L) {
			Settings.setLongPref(C.PrefKey.INSTALL_TIME_MILIS, System.currentTimeMillis(), this);
		}
		if (ReaderUtils.getSavedFirstStart(this) == null) {
			// The first start is taken from the stored install time, not the clock, so both values
			// record the same moment.
			ReaderUtils.saveFirstStart(new TimeValue(Settings.getLongPref(C.PrefKey.INSTALL_TIME_MILIS, 0L, this)), this);
		}
		// The service is started on every creation of this screen, not only the first one.
		startService(new Intent(this, ReaderService.class));

		Utils.addAppStart(this);
		if (Utils.isNeedToAskRating(this)) {
			Utils.showRateSuggestion(this);
		}
		if (!Utils.hasPermission(this, Manifest.permission.GET_ACCOUNTS)) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.GET_ACCOUNTS }, REQUEST_GET_ACCOUNTS);
		}
		// The overlay permission is requested only if all three hold: the control panel is on,
		// premium features are available, and the platform needs the special permission.
		if (Settings.getBooleanPref(C.PrefKey.SHOW_CONTROL_PANEL, C.DefValue.SHOW_CONTROL_PANEL, this)
				&& ReaderUtils.premiumFeaturesAvailable(this)
				&& Settings.appNeedsSpecialOverlayPermission(getApplication())) {
			Settings.requestOverlayPermission(this);
		}
		if (!Settings.getBooleanPref(C.PrefKey.TIP_GOOGLE_TTS_INSTALL_SHOWED, false, this)
				&& !ReaderUtils.isGoogleTTSLatestInstalled(this)) {
			// The flag is set before the dialog is shown, so the tip appears only once, even if it
			// is dismissed with "later".
			Settings.setBooleanPref(C.PrefKey.TIP_GOOGLE_TTS_INSTALL_SHOWED, true, this);
			Utils.showSimpleAlertDialog(this, getString(R.string.dialog_msg_google_tts), getString(R.string.button_install),
					null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Utils.goToMarket(C.GOOGLE_TTS_PACKAGENAME, MainActivity.this);
						}
					}, getString(R.string.button_later));
		}
		// This runs once, when premium features stop being available. It remembers whether the
		// control panel was on, switches the panel off, and opens FeaturesActivity.
		// premiumPurchased later reads the remembered value to switch the panel back on.
		if (!ReaderUtils.premiumFeaturesAvailable(this)
				&& !Settings.getBooleanPref(C.PrefKey.TRIAL_EXPIRATION_SHOWED, false, this)) {
			Settings.setBooleanPref(C.PrefKey.TRIAL_EXPIRATION_SHOWED, true, this);
			Settings.setBooleanPref(C.PrefKey.CONTROL_PANEL_ON_AT_TRIAL_FINISH,
					Settings.getBooleanPref(C.PrefKey.SHOW_CONTROL_PANEL, C.DefValue.SHOW_CONTROL_PANEL, this), this);
			Settings.setBooleanPref(C.PrefKey.SHOW_CONTROL_PANEL, false, this);
			startActivity(new Intent(this, FeaturesActivity.class));
		}
		// This runs last, so a purchase started from the launching intent begins only after all
		// the setup above.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// The constant comes first in equals, so an intent without an action is simply ignored.
		if (intent != null && ACTION_BUY_PREMIUM.equals(intent.getAction())) {
			purchasePremium();
		}
	}

	private void purchasePremium() {
		final InAppHelper inAppHelper = new InAppHelper(this);
		IabHelper iabHelper = new IabHelper(this, inAppHelper.getPublic64Key());
		iabHelper.launchPurchaseFlow(this, InAppHelper.SKU_PREMIUM, InAppHelper.RC_REQUEST,
				new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						// A purchase counts only if the result is a success, the purchase is not
						// null, and the payload check passes. Anything else shows the billing
						// message as a toast.
						if (result.isSuccess() && purchase != null && inAppHelper.verifyDeveloperPayload(purchase)) {
							premiumPurchased();
						} else {
							Toast.makeText(MainActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
						}
					}
				}, inAppHelper.getPayload());
	}

	private void premiumPurchased() {
		Settings.setBooleanPref(C.PrefKey.IS_PREMIUM, true, this);
		Settings.setLongPref(C.PrefKey.LAST_PREMIUM_OWNED_TIMESTAMP, System.currentTimeMillis(), this);
		ReaderUtils.saveActionTimeForStatistics(C.StatKey.PURCHASE_TIME, this);
		// The control panel comes back only if it was on when the trial ended, as recorded in
		// onCreate.
		if (Settings.getBooleanPref(C.PrefKey.CONTROL_PANEL_ON_AT_TRIAL_FINISH, false, this)) {
			Settings.setBooleanPref(C.PrefKey.SHOW_CONTROL_PANEL, true, this);
		}
		sendUIAction("PREMIUM_PURCHASED");
	}

	/**
	 * Receivers test for an extra named after the action. For example, "MAIL_CHECK_NOW" arrives as
	 * a boolean extra MAIL_CHECK_NOW=true.
	 */
	private void sendUIAction(String action) {
		Intent intent = new Intent("com.ixrino.email.reader.UI_ACTION");
		intent.putExtra(action, true);
		sendBroadcast(intent);
	}

	@Override
	public void onClick(View view) {
		// The display metrics are read on every click but used only by the mute-hours, blacklist
		// and replacements dialogs to size themselves.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int id = view.getId();
		if (id == R.id.buttonCheckNow) {
			sendUIAction("MAIL_CHECK_NOW");
		} else if (id == R.id.buttonAccounts) {
			showAccountsDialog();
		} else if (id == R.id.buttonCheckFrequency) {
			showFrequencyDialog();
		} else if (id == R.id.buttonMuteHours) {
			new SchedulerDialog(this, metrics.heightPixels).show();
		} else if (id == R.id.buttonBlacklist) {
			new FilterDialog(this, metrics).showfilterDialog();
		} else if (id == R.id.buttonReplacements) {
			new ReplacementsDialog(this, metrics).showReplacementsDialog();
		} else if (id == R.id.buttonTestVoice) {
			ReaderService.readTestIfPossible(getString(R.string.text_voice_test), this);
		} else if (id == R.id.buttonSettings) {
			startActivity(new Intent(this, Settings.class));
		} else if (id == R.id.buttonAbout) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (id == R.id.buttonGoPro) {
			startActivity(new Intent(this, FeaturesActivity.class));
		}
	}

	private void showAccountsDialog() {
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		// With no Google account on the device there is nothing to choose from, so a toast
		// explains this and no dialog opens.
		if (accounts.length == 0) {
			Toast.makeText(this, R.string.toast_no_google_account, Toast.LENGTH_LONG).show();
			return;
		}
		String[] saved = ReaderUtils.getAccounts(this);
		// If no accounts are saved, an empty list is used, so every box starts unchecked.
		final List<String> chosen = Arrays.asList(saved != null ? saved : new String[0]);
		final String[] names = new String[accounts.length];
		final boolean[] checked = new boolean[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
			checked[i] = chosen.contains(names[i]);
		}
		// The checkbox listener edits the checked array in place. OK compares that array with the
		// saved list, and Cancel throws the changes away.
		new AlertDialog.Builder(this, Utils.getDialogTheme())
			.setTitle(R.string.dialog_title_accounts)
			.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checked[which] = isChecked;
				}
			})
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only accounts on the device are compared, so saved accounts no longer on the
					// device are left as they are. Example: saved [a], device [a, b]; the user
					// checks b and unchecks a, so b is added, and a is removed along with its last
					// mails.
					for (int i = 0; i < names.length; i++) {
						if (checked[i] && !chosen.contains(names[i])) {
							ReaderUtils.addAccount(names[i], MainActivity.this);
						} else if (!checked[i] && chosen.contains(names[i])) {
							ReaderUtils.removeAccount(names[i], MainActivity.this);
							ReaderUtils.deleteLastEmails(names[i], MainActivity.this);
						}
					}
				}
			})
			.setNegativeButton(R.string.button_cancel, null)
			.show();
	}

	private void showFrequencyDialog() {
		final String[] values = getResources().getStringArray(R.array.check_frequency_values);
		// The values array matches the names array by index. A stored frequency not among the
		// values gives -1, so no item starts selected.
		int current = Arrays.asList(values).indexOf(
				String.valueOf(Settings.getIntPref(C.PrefKey.MAIL_CHECK_FREQ, C.DefValue.MAIL_CHECK_FREQ, this)));
		new AlertDialog.Builder(this, Utils.getDialogTheme())
			.setTitle(R.string.dialog_title_check_frequency)
			.setSingleChoiceItems(R.array.check_frequency_names, current, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Picking an item stores it, tells the service, and closes the dialog at once;
					// there is no OK button.
					Settings.setIntPref(C.PrefKey.MAIL_CHECK_FREQ, Integer.parseInt(values[which]), MainActivity.this);
					sendUIAction("MAIL_CHECK_FREQ_CHANGED");
					dialog.dismiss();
				}
			})
			.show();
	}
}
