package com.ixrino.email.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.ixrino.email.reader.ReaderTestSupport.freshApp;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private Settings settings;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
    }

    private void open() {
        settings = Robolectric.buildActivity(Settings.class).setup().get();
    }

    @Test
    public void screenShowsThePreferencesUnderTheKeysTheCodeReads() {
        open();
        ListPreference speed = (ListPreference) settings.findPreference("SPEECH_SPEED");
        assertEquals("1.0", speed.getValue());
        assertEquals("1.0", Settings.getStringPref("SPEECH_PITCH", "", app));
        assertTrue(Settings.getBooleanPref("READ_SHORT_SUMMARY", false, app));
        assertNotNull(settings.findPreference("READ_WITH_HEADSET"));
    }

    @Test
    public void controlPanelWithoutPremiumIsRefusedWithThePaidFeatureAlert() {
        long longAgo = System.currentTimeMillis() - 30L * 86400 * 1000;
        Settings.setLongPref("INSTALL_TIME_MILIS", longAgo, app);
        ReaderUtils.saveFirstStart(new TimeValue(longAgo), app);
        open();
        Preference panel = settings.findPreference("SHOW_CONTROL_PANEL");
        assertFalse(panel.getOnPreferenceChangeListener().onPreferenceChange(panel, Boolean.FALSE));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_msg_feature_is_payed), shadowOf(alert).getMessage());

        Settings.setBooleanPref("IS_PREMIUM", true, app);
        assertTrue(panel.getOnPreferenceChangeListener().onPreferenceChange(panel, Boolean.FALSE));
    }

    @Test
    public void pickedNotificationSoundIsStored() {
        open();
        Preference sound = settings.findPreference("NOTIFICATION_SOUND");
        sound.getOnPreferenceClickListener().onPreferenceClick(sound);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());

        Intent picked = new Intent();
        picked.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7"));
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        assertEquals("content://media/internal/audio/media/7", Settings.getStringPref("NOTIFICATION_SOUND", "", app));
    }
}
