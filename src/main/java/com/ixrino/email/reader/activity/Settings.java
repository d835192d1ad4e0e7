/*
 * Shows the app's settings screen from an XML preference resource and also offers static helpers
 * that read and write the default shared preferences from any Context. Turning the control panel
 * on is accepted only when premium features are available; on API 23 and newer without overlay
 * permission the change is refused and requestOverlayPermission sends the user to the system
 * overlay screen, after which onActivityResult ticks the box if permission is now held. The
 * notification sound is chosen with the system ringtone picker and stored as a URI string. The
 * screen finishes itself on any pause unless startActivityForResult has marked a child screen as
 * open.
 */
package com.ixrino.email.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.ixrino.email.reader.C;
import com.ixrino.email.reader.R;
import com.ixrino.email.reader.util.ReaderUtils;
import com.ixrino.email.reader.util.Utils;

public class Settings extends PreferenceActivity {
	
	/**
	 * Default request code of the one-argument requestOverlayPermission; onActivityResult here has
	 * no branch for it, so it falls through to super.onActivityResult.
	 */
	public static final int REQUEST_OVERLAY_ON = 108;
	/**
	 * Request code for the overlay request made when the control panel box is ticked; on return,
	 * onActivityResult ticks the box if the permission is then held.
	 */
	public static final int REQUEST_OVERLAY_ON_CONTROL_PANEL_ON = 109;
	
	public static final String LOG_TAG = "Settings";
	
	/**
	 * True only while the ringtone picker or the overlay settings screen is open, so that onPause
	 * does not finish this activity. onResume and their results set it back to false.
	 */
	private boolean showingDialog = false;
	
	/**
	 * Static holders that every helper below overwrites; each call fetches the default preferences
	 * again, so nothing read through them carries over between calls.
	 */
	private static SharedPreferences sharedPref;
	private static SharedPreferences.Editor sharedPrefEditor;
	/**
	 * Request code for the ringtone picker started by showRingtoneChooserDialog.
	 */
	public static final int REQ_NOTIFICATION_SOUND = 107;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.settings);
	    
	    // Returning false keeps the checkbox as it was, so the box is saved as ticked only when
	    // premium is available and no overlay permission is missing; with premium available,
	    // unticking is always accepted.
	    findPreference("SHOW_CONTROL_PANEL").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				boolean showControlPanel = ((Boolean) newValue);
				
				if (ReaderUtils.premiumFeaturesAvailable(getBaseContext())) {

					// Example: ticking on API 23+ without overlay permission shows the explanation
					// dialog and rejects the change, and the box is set later by onActivityResult.
					if (showControlPanel && appNeedsSpecialOverlayPermission(getApplication())) {
						
						requestOverlayPermission(Settings.this, REQUEST_OVERLAY_ON_CONTROL_PANEL_ON);
						
						return false;
					} else {
						
						return true;
					}
					
				} else {
					
					// Without premium, both ticking and unticking are refused and the paid-feature
					// dialog is shown instead.
					showPayedFeatureAlert(R.string.dialog_title_control_panel, null);
					
					return false;
				}
			}
		});
	    
	    findPreference("NOTIFICATION_SOUND").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// Returning true marks the click as handled by the picker.
				showRingtoneChooserDialog();
				
				return true;
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		// Clearing the flag on every return to the foreground means a later pause finishes the
		// screen again.
		showingDialog = false;
		
		super.onResume();
	};
	
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Any pause finishes this screen unless showingDialog is set. Only
		// startActivityForResult, for the ringtone picker or the overlay request, sets it.
		if (!showingDialog) {
			finish();
		}
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// A screen started for its result pauses this one, which must not finish then.
		showingDialog = true;
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker (result not OK) falls to the last branch, so the stored sound is kept
		// and onResume clears showingDialog.
		if(requestCode == REQ_NOTIFICATION_SOUND && 
				resultCode == RESULT_OK) { // handle notification sound selection result
			
		    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		    debugLog("received sound URI: "+(uri != null ? uri.toString() : "null"));
		    
		    // A null picked URI is stored as an empty string, so the key always holds a String.
		    if (uri != null) {
		    	setStringPref("NOTIFICATION_SOUND", uri.toString(), getBaseContext());
		    } else {
			    setStringPref("NOTIFICATION_SOUND", "", getBaseContext());
		    }
		    
		    showingDialog = false;
		    
		} else if (requestCode == REQUEST_OVERLAY_ON_CONTROL_PANEL_ON) { // back from the overlay settings screen
			showingDialog = false;
			// The settings screen reports no result, so the permission itself is checked.
			if (!appNeedsSpecialOverlayPermission(getApplication())) {
				((CheckBoxPreference) findPreference("SHOW_CONTROL_PANEL")).setChecked(true);
			}
		} else { // handle other requests
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	protected void showRingtoneChooserDialog() {
		// The stored string is passed as both the existing and the default choice, so the picker
		// starts on the current sound.
		Uri currentUri = Uri.parse(getStringPref("NOTIFICATION_SOUND", "", getBaseContext()));

		debugLog("current sound URI: "+(currentUri != null ? currentUri.toString() : "null"));
		
		Intent soundPickIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		soundPickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentUri);
		soundPickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, currentUri);
		// Offers a silent entry in the picker.
		soundPickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		soundPickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		
		// startActivityForResult sets showingDialog, so the pause that the picker causes keeps
		// this screen open.
		startActivityForResult(soundPickIntent, REQ_NOTIFICATION_SOUND);
	}

	/**
	 * Shows a notice that the feature needs the paid version, titled from titleResourceId, with a
	 * tick image as its view and one OK button that only closes it. A non-empty customString is
	 * placed above the standard text with a blank line between; the control panel listener passes
	 * null, which gives the standard text alone.
	 */
	private void showPayedFeatureAlert(int titleResourceId, String customString) {

		String text = getString(R.string.dialog_msg_feature_is_payed);

		ImageView image = new ImageView(getContext());
		image.setImageResource(R.drawable.premium_tick);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, Utils.getDialogTheme());
		alertDialogBuilder.setMessage(TextUtils.isEmpty(customString) ? text : customString + "\n\n" + text);
		alertDialogBuilder.setTitle(getString(titleResourceId));
		alertDialogBuilder.setNeutralButton(getString(R.string.button_ok), null);
		alertDialogBuilder.setView(image);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	// if Context is passed as a parameter, it is not necessary to be settings Context, can use Service Context
	
	public static String getStringPref(int refId, int defaultId, Context context) {
		// Overloads taking an int key look it up as a string resource, and those taking a String
		// use it as the key directly; the given default is returned when the key is absent.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString(context.getString(refId), context.getString(defaultId));
	}
	
	public static String getStringPref(String prefName, int defaultId, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString(prefName, context.getString(defaultId));
	}
	
	public static String getStringPref(String prefName, String defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString(prefName, defaultValue);
	}
	
	public static String getStringPref(int refId, String defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString(context.getString(refId), defaultValue);
	}
	
	public static float getFloatPref(int refId, float defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getFloat(context.getString(refId), defaultValue);
	}
	
	public static float getFloatPref(String refId, float defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getFloat(refId, defaultValue);
	}
	
	public static boolean getBooleanPref(int refId, int defaultId, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// The default here is a boolean resource.
		return sharedPref.getBoolean(context.getString(refId), context.getResources().getBoolean(defaultId));
	}
	
	public static boolean getBooleanPref(String prefName, boolean defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean(prefName, defaultValue);
	}
	
	public static boolean getBooleanPref(int refId, boolean defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean(context.getString(refId), defaultValue);
	}
	
	public static long getLongPref(int refId, long defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getLong(context.getString(refId), defaultValue);
	}
	
	public static long getLongPref(String refId, long defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getLong(refId, defaultValue);
	}
	
	public static int getIntPref(int refId, int defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt(context.getString(refId), defaultValue);
	}
	
	public static int getIntPref(String refId, int defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt(refId, defaultValue);
	}
	
	public static void setIntPref(int refId, int value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes before returning, on the calling thread, and its success flag is not
		// passed on to the caller.
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putInt(context.getString(refId), value);
		sharedPrefEditor.commit();		
	}
	
	public static void setIntPref(String refId, int value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putInt(refId, value);
		sharedPrefEditor.commit();		
	}
	
	public static void setFloatPref(int refId, float value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putFloat(context.getString(refId), value);
		sharedPrefEditor.commit();		
	}
	
	public static void setFloatPref(String refId, float value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putFloat(refId, value);
		sharedPrefEditor.commit();		
	}
	
	public static void setBooleanPref(int refId, boolean value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putBoolean(context.getString(refId), value);		
		sharedPrefEditor.commit();
	}
	
	public static void setBooleanPref(String refId, boolean value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putBoolean(refId, value);		
		sharedPrefEditor.commit();
	}
	
	public static void setStringPref(int refId, String value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putString(context.getString(refId), value);		
		sharedPrefEditor.commit();
	}
	
	public static void setStringPref(String refId, String value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putString(refId, value);		
		sharedPrefEditor.commit();
	}
	
	public static void setLongPref(int refId, long value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putLong(context.getString(refId), value);		
		sharedPrefEditor.commit();
	}
	
	public static void setLongPref(String refId, long value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putLong(refId, value);		
		sharedPrefEditor.commit();
	}
	
	/**
	 * Maps the stored value of a list preference to its index in the values array: values
	 * {"a","b","c"} with "b" stored gives 1. A missing key reads as null, which matches no entry,
	 * so it and any unknown value give -1.
	 */
	public static int getCurrentListPreferenceIdx(int itemValuesId, int refId, Context context) {
		String[] formatsArray = context.getResources().getStringArray(itemValuesId);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String pref = sharedPref.getString(context.getString(refId), null);
				
		for (int i = 0; i < formatsArray.length; i++) {
			if (formatsArray[i].equals(pref)) {
				return i;
			}			
		}
		
		return -1;
	}
	
	/**
	 * Returns the entry at selectedIdx, or null when the index is negative or past the end; with
	 * three entries, index 2 gives the last one and index 3 gives null.
	 */
	public static String getListPreferenceValue(int itemsId, int selectedIdx, Context context) {
		String[] itemsArray = context.getResources().getStringArray(itemsId);

		for (int i = 0; i < itemsArray.length; i++) {
			if (i == selectedIdx) {
				return itemsArray[i];
			}
		}
		
		return null;
	}
	
	public static String getMarketWebLinkString(Context context) {
		// Builds a store details web address from this app's package name.
		return "http://play.google.com/store/apps/details?id="+context.getPackageName();
	}
	
	void debugLog(String aMessage) {
		// Logs only when C.debugMode is true.
		if (C.debugMode) {
			Log.d(LOG_TAG, aMessage);
		}
	}
	
	
	/**
	 * Below API 23 this returns false without checking; from API 23 it is true only while the app
	 * cannot draw overlays.
	 */
	public static boolean appNeedsSpecialOverlayPermission(Application app) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& !android.provider.Settings.canDrawOverlays(app.getApplicationContext());
	}
	
	public static void requestOverlayPermission(final Activity activity) {
		requestOverlayPermission(activity, REQUEST_OVERLAY_ON);
	}
	
	/**
	 * Shows an explanation dialog whose OK button opens the system overlay permission screen for a
	 * result with requestCode, delivered to the given activity's onActivityResult. When that
	 * activity is Settings, its startActivityForResult override sets showingDialog, so the pause
	 * does not finish it. Dismissing the dialog starts nothing.
	 */
	public static void requestOverlayPermission(final Activity activity, final int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, Utils.getDialogTheme());
		builder.setMessage(R.string.dialog_msg_app_needs_overlay);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				activity.startActivityForResult(intent, requestCode);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Returns this activity, used as the Context for the image in the paid-feature dialog.
	 */
	private Context getContext() {
		return this;
	}
}
