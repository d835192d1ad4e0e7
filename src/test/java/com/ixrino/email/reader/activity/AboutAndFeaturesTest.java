/*
 * Checks the About screen and the Pro features screen on a fresh application from freshApp(). The
 * About tests read the version and trial-expiry labels, toggle the static C.debugMode flag with
 * logo taps, and confirm the debug log file receives service output. The features test presses the
 * "later" and "go pro" buttons and checks which intents each one starts and what it records in
 * Settings.
 */
package com.ixrino.email.reader.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.ixrino.email.reader.C;
import com.ixrino.email.reader.R;
import com.ixrino.email.reader.service.ReaderService;
import com.ixrino.email.reader.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static com.ixrino.email.reader.ReaderTestSupport.freshApp;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutAndFeaturesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
    }

    @Test
    public void aboutShowsVersionAndExpiryAndRapidLogoTapsToggleDebugMode() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("v 1.0", ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
        TextView expiration = (TextView) about.findViewById(R.id.textExpiration);
        assertEquals(View.VISIBLE, expiration.getVisibility());
        assertTrue(expiration.getText().toString().startsWith(app.getString(R.string.toast_trial_expires_on)));

        View logo = about.findViewById(R.id.imageInfo);
        // Twenty taps must leave debug mode off; the assertion after the loop proves the threshold
        // is above twenty.
        for (int i = 0; i < 20; i++) {
            logo.performClick();
        }
        assertFalse(C.debugMode);
        // The twenty-first tap is the one that switches debug mode on.
        logo.performClick();
        assertTrue(C.debugMode);

        // debug lines go to the log file
        Robolectric.buildService(ReaderService.class).create();
        // While debug mode is on, creating the service must write its onCreate line to this file
        // in external storage.
        File log = new File(Environment.getExternalStorageDirectory(), Utils.DEBUG_LOG_FILE);
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("ReaderService: onCreate"));

        // One more tap turns the static flag off again, so later tests do not inherit debug mode.
        logo.performClick();
        assertFalse(C.debugMode);
    }

    @Test
    public void premiumUserSeesNoExpiry() {
        Settings.setBooleanPref("IS_PREMIUM", true, app);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.textExpiration).getVisibility());
    }

    @Test
    public void proFeaturesLaterOpensTheMainScreenAndGoProStartsThePurchase() {
        FeaturesActivity features = Robolectric.buildActivity(FeaturesActivity.class).setup().get();
        features.findViewById(R.id.buttonProLater).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(features).getNextStartedActivity().getComponent().getClassName());
        assertTrue(features.isFinishing());

        features = Robolectric.buildActivity(FeaturesActivity.class).setup().get();
        features.findViewById(R.id.buttonGoPro).performClick();
        // The purchase intent is taken from the application's started-activity queue, not the
        // activity's, so it is started through the application context.
        Intent buy = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ixrino.email.reader.BUY_PREMIUM", buy.getAction());
        assertEquals(MainActivity.class.getName(), buy.getComponent().getClassName());
        // The first "go pro" click is recorded as a positive timestamp.
        assertTrue(Settings.getLongPref("FIRST_BUY_CLICK", 0L, app) > 0);
    }
}
