/*
 * Opens the Settings preference activity and checks its stored defaults, its change and click
 * listeners, and the results it gets back from system screens. Listeners are called directly with
 * a new value, and their boolean return tells whether the preference accepts the change. The
 * controller is kept so a test can pause the activity the way a screen in front would.
 */
package com.ixrino.email.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.ixrino.email.reader.R;
import com.ixrino.email.reader.data.TimeValue;
import com.ixrino.email.reader.util.ReaderUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import static com.ixrino.email.reader.ReaderTestSupport.freshApp;
import static com.ixrino.email.reader.ReaderTestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private ActivityController<Settings> controller;
    private Settings settings;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
    }

    /**
     * Keeps the controller as well as the activity, because the overlay test must pause it.
     */
    private void open() {
        controller = Robolectric.buildActivity(Settings.class).setup();
        settings = controller.get();
    }

    @Test
    public void screenShowsThePreferencesUnderTheKeysTheCodeReads() {
        open();
        ListPreference speed = (ListPreference) settings.findPreference("SPEECH_SPEED");
        // The speech speed and pitch both default to "1.0", and the short summary defaults to on.
        assertEquals("1.0", speed.getValue());
        assertEquals("1.0", Settings.getStringPref("SPEECH_PITCH", "", app));
        assertTrue(Settings.getBooleanPref("READ_SHORT_SUMMARY", false, app));
        assertNotNull(settings.findPreference("READ_WITH_HEADSET"));
    }

    @Test
    public void controlPanelWithoutPremiumIsRefusedWithThePaidFeatureAlert() {
        // This is thirty days back (2,592,000,000 ms), so the trial is over and premium is off.
        long longAgo = System.currentTimeMillis() - 30L * 86400 * 1000;
        Settings.setLongPref("INSTALL_TIME_MILIS", longAgo, app);
        ReaderUtils.saveFirstStart(new TimeValue(longAgo), app);
        open();
        Preference panel = settings.findPreference("SHOW_CONTROL_PANEL");
        // A false return means the preference refuses the change. The paid-feature alert appears
        // instead.
        assertFalse(panel.getOnPreferenceChangeListener().onPreferenceChange(panel, Boolean.FALSE));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_msg_feature_is_payed), shadowOf(alert).getMessage());

        Settings.setBooleanPref("IS_PREMIUM", true, app);
        // With premium set, the same change is accepted.
        assertTrue(panel.getOnPreferenceChangeListener().onPreferenceChange(panel, Boolean.FALSE));
    }

    @Test
    public void controlPanelTurnsOnWhenTheOverlayPermissionComesBackGranted() {
        Settings.setBooleanPref("IS_PREMIUM", true, app);
        Settings.setBooleanPref("SHOW_CONTROL_PANEL", false, app);
        open();
        CheckBoxPreference panel = (CheckBoxPreference) settings.findPreference("SHOW_CONTROL_PANEL");
        // Premium is on, but the overlay permission has not been granted in this test, so turning
        // the panel on is refused. A dialog asks for the permission first.
        assertFalse(panel.getOnPreferenceChangeListener().onPreferenceChange(panel, Boolean.TRUE));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // the system screen in front pauses this one, which stays for the result
        controller.pause();
        assertFalse(settings.isFinishing());

        // The permission is granted before the result comes back. The panel is checked even though
        // the result code is RESULT_CANCELED, so the outcome follows the permission state rather
        // than the code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(panel.isChecked());
        assertTrue(Settings.getBooleanPref("SHOW_CONTROL_PANEL", false, app));
    }

    @Test
    public void pickedNotificationSoundIsStored() {
        open();
        Preference sound = settings.findPreference("NOTIFICATION_SOUND");
        // The click listener opens the system ringtone picker for a result.
        sound.getOnPreferenceClickListener().onPreferenceClick(sound);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());

        Intent picked = new Intent();
        picked.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7"));
        // The picked URI from the result extras is stored as its string form under
        // NOTIFICATION_SOUND.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        assertEquals("content://media/internal/audio/media/7", Settings.getStringPref("NOTIFICATION_SOUND", "", app));
    }
}
