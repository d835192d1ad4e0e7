/*
 * Drives MainActivity through its start intents and its buttons, and checks the effects through
 * Settings, ReaderUtils and Robolectric shadows. Each test starts from freshApp(). setUp marks the
 * TTS tip as already shown and grants the accounts and overlay permissions, so no unrelated dialog
 * or refusal gets in the way. Tests that need the tip or the rating prompt reset that state
 * themselves. Purchases are prepared through IabHelper.deliverNextPurchase before the activity
 * receives a BUY_PREMIUM intent.
 */
package com.ixrino.email.reader.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

import com.ixrino.email.reader.R;
import com.ixrino.email.reader.data.TimeValue;
import com.ixrino.email.reader.service.ReaderService;
import com.ixrino.email.reader.util.ReaderUtils;
import com.ixrino.inapp.IabHelper;
import com.ixrino.inapp.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.ixrino.email.reader.ReaderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
        // Without this flag the Google TTS tip dialog would open on every launch and become the
        // latest dialog in tests that inspect other dialogs.
        Settings.setBooleanPref("TIP_GOOGLE_TTS_INSTALL_SHOWED", true, app);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Builds the activity through its full lifecycle with the given action, which lets tests pick
     * between a normal start and a purchase start.
     */
    private MainActivity launch(String action) {
        Intent intent = new Intent(app, MainActivity.class);
        intent.setAction(action);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private void addDeviceAccounts(String... names) {
        for (String name : names) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
        }
    }

    /**
     * Looks through every broadcast sent so far for one carrying the PREMIUM_PURCHASED extra, and
     * ignores the action.
     */
    private boolean premiumPurchasedBroadcast() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.hasExtra("PREMIUM_PURCHASED")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startStartsTheReaderServiceAndRecordsTheInstallTimeOnce() {
        long before = System.currentTimeMillis();
        launch(Intent.ACTION_MAIN);
        assertEquals(ReaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        long installed = Settings.getLongPref("INSTALL_TIME_MILIS", 0L, app);
        assertTrue(installed >= before);
        assertEquals(installed, ReaderUtils.getSavedFirstStart(app).getTime());
        assertTrue(ReaderUtils.inTrialPeriod(app));

        // A second launch must keep the first install time, so the time is written only once.
        launch(Intent.ACTION_MAIN);
        assertEquals(installed, Settings.getLongPref("INSTALL_TIME_MILIS", 0L, app));
    }

    @Test
    public void unpaidPurchaseLeavesPremiumOff() {
        // Here no purchase was delivered beforehand, and the test expects premium to stay off and
        // a billing-unavailable toast to appear.
        launch("com.ixrino.email.reader.BUY_PREMIUM");
        assertFalse(Settings.getBooleanPref("IS_PREMIUM", false, app));
        assertFalse(premiumPurchasedBroadcast());
        assertEquals("Billing service unavailable on device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidPurchaseWithThePayloadSetsPremiumAndAWrongPayloadDoesNot() {
        addDeviceAccounts("anna@example.com");
        // The purchase names an address that is not among the device accounts, so it must be
        // rejected.
        IabHelper.deliverNextPurchase(new Purchase("premium", "mallory@example.com"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.ixrino.email.reader.BUY_PREMIUM")).setup();
        assertFalse(Settings.getBooleanPref("IS_PREMIUM", false, app));
        assertFalse(premiumPurchasedBroadcast());

        // This time the purchase names the device account. purchasePremium starts a BUY_PREMIUM
        // activity, and that intent is handed to the existing activity as a new intent.
        IabHelper.deliverNextPurchase(new Purchase("premium", "anna@example.com"));
        ReaderUtils.purchasePremium(app);
        main.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(Settings.getBooleanPref("IS_PREMIUM", false, app));
        assertTrue(Settings.getLongPref("PURCHASE_TIME", 0L, app) > 0);
        assertTrue(premiumPurchasedBroadcast());
    }

    @Test
    public void trialEndSwitchesThePanelOffOnceAndShowsProFeatures() {
        // This is thirty days in milliseconds: 30 × 86400 × 1000 = 2,592,000,000. That exceeds
        // Integer.MAX_VALUE, so the 30L keeps the product from overflowing.
        long longAgo = System.currentTimeMillis() - 30L * 86400 * 1000;
        Settings.setLongPref("INSTALL_TIME_MILIS", longAgo, app);
        // Both the install-time pref and the saved first start are back-dated, so each way the
        // code can read the trial start sees it as ended.
        ReaderUtils.saveFirstStart(new TimeValue(longAgo), app);
        MainActivity activity = launch(Intent.ACTION_MAIN);
        assertFalse(Settings.getBooleanPref("SHOW_CONTROL_PANEL", true, app));
        assertTrue(Settings.getBooleanPref("CONTROL_PANEL_ON_AT_TRIAL_FINISH", false, app));
        assertEquals(FeaturesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // After the user turns the panel back on, a later launch must leave it on and must not
        // open FeaturesActivity again, so the trial-end switch-off happens only once.
        Settings.setBooleanPref("SHOW_CONTROL_PANEL", true, app);
        MainActivity again = launch(Intent.ACTION_MAIN);
        assertTrue(Settings.getBooleanPref("SHOW_CONTROL_PANEL", false, app));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void accountsDialogAddsAndRemovesAccounts() {
        addDeviceAccounts("anna@example.com", "ben@example.com");
        MainActivity activity = launch(Intent.ACTION_MAIN);
        activity.findViewById(R.id.buttonAccounts).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second device account. Confirming with it checked leaves only that account
        // saved.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("ben@example.com"), Arrays.asList(ReaderUtils.getAccounts(app)));

        activity.findViewById(R.id.buttonAccounts).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // as the screen lays the list out, the chosen account is shown checked
        dialog.getListView().measure(0, 0);
        dialog.getListView().layout(0, 0, 400, 400);
        // Item 0 becomes checked, and item 1 was shown checked from the saved state, so this
        // second click unchecks it. Only the first account remains.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("anna@example.com"), Arrays.asList(ReaderUtils.getAccounts(app)));
    }

    @Test
    public void noGoogleAccountOnTheDeviceIsToldByAToast() {
        launch(Intent.ACTION_MAIN).findViewById(R.id.buttonAccounts).performClick();
        assertEquals(app.getString(R.string.toast_no_google_account), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void frequencyChoiceStoresMilisAndSetsTheAlarm() {
        Robolectric.buildService(ReaderService.class).create();
        MainActivity activity = launch(Intent.ACTION_MAIN);
        activity.findViewById(R.id.buttonCheckFrequency).performClick();
        // The second frequency choice is 15 minutes, which is stored as 15 × 60 × 1000 = 900,000
        // ms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(15 * 60 * 1000, Settings.getIntPref("MAIL_CHECK_FREQ", 0, app));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm counts from elapsed realtime, so it must fire after 840,000 ms and no later
        // than 900,000 ms from now.
        long fromNow = alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue(fromNow > 14 * 60 * 1000 && fromNow <= 15 * 60 * 1000);
    }

    @Test
    public void googleTtsTipShowsOnceAndLeadsToTheStore() {
        // This reverses the setUp default so that the tip appears on this launch.
        Settings.setBooleanPref("TIP_GOOGLE_TTS_INSTALL_SHOWED", false, app);
        MainActivity activity = launch(Intent.ACTION_MAIN);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_msg_google_tts), shadowOf(tip).getMessage());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.tts", store.getDataString());

        // Clearing the recorded dialogs lets a null afterwards prove that the second launch showed
        // no tip.
        ShadowAlertDialog.reset();
        launch(Intent.ACTION_MAIN);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void everyFifthStartAsksForARatingUntilItIsGiven() {
        // Four launches show no dialog. The fifth is the first to ask for a rating.
        for (int i = 0; i < 4; i++) {
            launch(Intent.ACTION_MAIN);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        launch(Intent.ACTION_MAIN);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_rate), shadowOf(rate).getMessage());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting opens the store page for this package and records RATING_ACCEPTED.
        assertEquals("market://details?id=com.ixrino.email.reader", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(Settings.getBooleanPref("RATING_ACCEPTED", false, app));
    }
}
