/*
 * Drives the reading of three prepared mails through the reader service and checks how each
 * control steers it: UI action broadcasts, the resume notification's content intent, and the
 * floating panel hosted by either panel service class. Each test starts from a fresh app with one
 * account, a started reader service and the first mail already handed to the speech engine, so the
 * spoken list holds one utterance at the start. Panel tests build ReaderControlsService or
 * ReaderControlsServiceCompat directly, feed them detail intents, and read the panel view back
 * from the shadow window manager. Assertions compare spoken text, notifications by id, broadcasts,
 * stream volume and preferences.
 */
package com.ixrino.email.reader.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixrino.email.reader.R;
import com.ixrino.email.reader.activity.Settings;
import com.ixrino.email.reader.util.ReaderUtils;
import com.ixrino.email.reader.util.Talker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static com.ixrino.email.reader.ReaderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pause, resume, next, previous and stop, from UI actions, the notification and the panel. */
@RunWith(RobolectricTestRunner.class)
public class ReadingControlsTest {

    /**
     * Ids of the two reading notifications: after a pause the one at NOTIF_PAUSE is gone and the
     * one at NOTIF_RESUME carries the touch-to-resume text, and after resuming neither is present.
     */
    private static final int NOTIF_PAUSE = 111112;
    private static final int NOTIF_RESUME = 111113;

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
        ReaderUtils.addAccount("anna@example.com", app);
        notifications = (NotificationManager) app.getSystemService(NotificationManager.class);
        startReaderService();
        // Hands the three prepared mails to the Talker singleton; the first utterance, checked in
        // the pause test, opens with a "3 new emails." summary followed by the first mail.
        Talker.getInstance(app).processMails(threeMails(), 0);
        // the engine speaks the first mail; its end is still to come
        engineAnswers(TextToSpeech.SUCCESS);
    }

    /**
     * Newest utterance; it would throw IndexOutOfBoundsException on an empty list, which setUp's
     * first mail rules out in these tests.
     */
    private String lastSpoken() {
        List<String> spoken = spoken();
        return spoken.get(spoken.size() - 1);
    }

    @Test
    public void uiActionsAndThePauseNotificationSteerTheReading() throws Exception {
        // Pausing speaks nothing new: the count stays at one, the utterance from setUp.
        uiAction(app, "PAUSE_READING");
        assertEquals(1, spoken().size());
        // a pause that no call caused leaves the panel as it is
        assertFalse(find(shadowOf(app).getBroadcastIntents(), "READING_STATE_PAUSED").hasExtra("CALL_ACTIVE"));
        // The first utterance joins the count summary and the first mail's sender and subject, so
        // only its start is compared.
        assertTrue(lastSpoken(), lastSpoken().startsWith("3 new emails. from Sender1. subject S1."));
        // The pause swaps notifications: NOTIF_PAUSE is removed and NOTIF_RESUME appears with the
        // touch-to-resume text.
        assertNull(shadowOf(notifications).getNotification(NOTIF_PAUSE));
        Notification resume = shadowOf(notifications).getNotification(NOTIF_RESUME);
        assertEquals(app.getString(R.string.notif_touch_to_resume), shadowOf(resume).getContentText());

        // While paused, next and previous each speak a single mail line without the summary,
        // moving to mail 2 and back to mail 1.
        uiAction(app, "READ_NEXT");
        assertEquals("from Sender2. subject S2. ", lastSpoken());
        uiAction(app, "READ_PREVIOUS");
        assertEquals("from Sender1. subject S1. ", lastSpoken());

        // touching the notification resumes: the current mail again, then the rest
        resume.contentIntent.send();
        // idle lets the pending intent reach the service before the list is read; only the last
        // two entries are compared, mail 2 then mail 3, and both notifications must be cleared.
        idle();
        List<String> spoken = spoken();
        assertEquals("from Sender3. subject S3. ", spoken.get(spoken.size() - 1));
        assertEquals("from Sender2. subject S2. ", spoken.get(spoken.size() - 2));
        assertNull(shadowOf(notifications).getNotification(NOTIF_PAUSE));
        assertNull(shadowOf(notifications).getNotification(NOTIF_RESUME));
    }

    @Test
    public void stopEndsTheReadingAndClosesThePanel() {
        // Stop speaks nothing further, removes the pause notification, and the next recorded
        // stopped service is the panel service.
        uiAction(app, "STOP_READING");
        assertEquals(1, spoken().size());
        assertNull(shadowOf(notifications).getNotification(NOTIF_PAUSE));
        assertEquals(ReaderControlsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aStopAfterAPauseKeepsTheReaderVolume() {
        // Worked numbers: the stream starts at 3 and the reader volume preference is 9; a reading
        // raises the stream to 9, a pause puts back 3, and the later stop must leave the stored
        // reader volume at 9 rather than the 3 the stream holds then.
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Settings.setIntPref("READER_VOLUME", 9, app);
        // This second processMails call, made after the preferences are set, is what raises the
        // stream to 9.
        Talker.getInstance(app).processMails(threeMails(), 0);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        uiAction(app, "PAUSE_READING");
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        uiAction(app, "STOP_READING");
        assertEquals(9, Settings.getIntPref("READER_VOLUME", 0, app));
    }

    @Test
    public void permissionToastOnlyForAPanelThatIsOn() {
        // The first idle delivers the panel request of setUp's reading, which ends in the
        // permission-needed toast; after a reset, a reading with SHOW_CONTROL_PANEL off shows no
        // toast at all.
        idle();
        assertEquals(app.getString(R.string.toast_cant_show_control_panel_permission_needed), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        Settings.setBooleanPref("SHOW_CONTROL_PANEL", false, app);
        Talker.getInstance(app).processMails(threeMails(), 0);
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** The details that the reader service hands the panel: mail index (1-based) of count. */
    private static Intent details(int count, int index) {
        Intent details = new Intent("com.ixrino.email.reader.READING_STATE");
        details.putExtra("READING_DETAILS", true);
        details.putExtra("READING_MAIL_COUNT", count);
        details.putExtra("READING_INDEX", index);
        // Worked example: details(3, 2) makes next and previous both possible, while details(1, 1)
        // makes neither possible, which is why the panel hides next in the first panel test.
        details.putExtra("READING_NEXT_POSSIBLE", index < count);
        details.putExtra("READING_PREVIOUS_POSSIBLE", index > 1);
        // index - 1 turns the 1-based index into a list position, so an index of 0 or above the
        // three prepared mails would throw.
        details.putExtra("MAIL_ENTRY", threeMails().getMails().get(index - 1));
        return details;
    }

    /**
     * Takes the last view added through the service's window manager as the panel; it throws if
     * the service has added no view.
     */
    private static View panelOf(ServiceController<? extends android.app.Service> panelService) {
        ShadowWindowManagerImpl shadowWindows = Shadow.extract(panelService.get().getSystemService(WindowManager.class));
        return shadowWindows.getViews().get(shadowWindows.getViews().size() - 1);
    }

    @Test
    public void panelShowsTheCounterAndNextAgainWhenOneMailBecomesThree() {
        // The same checks run against both panel service classes; each iteration destroys its
        // service so no panel outlives its pass.
        for (Class<? extends android.app.Service> panelClass : new Class[] { ReaderControlsService.class, ReaderControlsServiceCompat.class }) {
            // One mail of one: next is hidden because no next mail is possible.
            ServiceController<? extends android.app.Service> panelService = Robolectric.buildService(panelClass, details(1, 1)).create().startCommand(0, 1);
            View panel = panelOf(panelService);
            assertEquals(View.GONE, panel.findViewById(R.id.imgButtonNext).getVisibility());
            // A second start command with new details updates the same panel view: going from one
            // mail to three shows the counter and next again, and previous shows too even though
            // index 1 has no previous mail.
            panelService.withIntent(details(3, 1)).startCommand(0, 2);
            assertEquals(View.VISIBLE, panel.findViewById(R.id.textCounter).getVisibility());
            assertEquals(View.VISIBLE, panel.findViewById(R.id.imgButtonNext).getVisibility());
            assertEquals(View.VISIBLE, panel.findViewById(R.id.imgButtonPrevious).getVisibility());
            panelService.destroy();
        }
    }

    @Test
    public void panelShowsTheMailAndItsButtonsSendTheActions() {
        for (Class<? extends android.app.Service> panelClass : new Class[] { ReaderControlsService.class, ReaderControlsServiceCompat.class }) {
            // Index 2 of 3 yields the counter text "2 / 3" and the second mail's subject S2.
            ServiceController<? extends android.app.Service> panelService = Robolectric.buildService(panelClass, details(3, 2)).create().startCommand(0, 1);
            View panel = panelOf(panelService);
            assertEquals("2 / 3", ((TextView) panel.findViewById(R.id.textCounter)).getText().toString());
            assertEquals("S2", ((TextView) panel.findViewById(R.id.textSubject)).getText().toString());

            // Each click is checked only by the extra on the newest broadcast, not by any effect
            // on the reading.
            panel.findViewById(R.id.imgButtonPlayPause).performClick();
            assertTrue(lastBroadcast().hasExtra("PAUSE_READING"));
            panel.findViewById(R.id.imgButtonNext).performClick();
            assertTrue(lastBroadcast().hasExtra("READ_NEXT"));
            panel.findViewById(R.id.imgButtonPrevious).performClick();
            assertTrue(lastBroadcast().hasExtra("READ_PREVIOUS"));
            panel.findViewById(R.id.imgButtonClose).performClick();
            assertTrue(lastBroadcast().hasExtra("STOP_READING"));

            // while paused, next only resumes
            Intent paused = new Intent("com.ixrino.email.reader.READING_STATE");
            paused.putExtra("READING_STATE_PAUSED", true);
            // The paused state arrives as a broadcast; idle delivers it to the panel before the
            // click.
            app.sendBroadcast(paused);
            idle();
            // Next is enabled explicitly so the click is delivered whatever state the paused
            // broadcast left the button in.
            panel.findViewById(R.id.imgButtonNext).setEnabled(true);
            panel.findViewById(R.id.imgButtonNext).performClick();
            assertTrue(lastBroadcast().hasExtra("RESUME_READING"));
            panelService.destroy();
        }
    }

    @Test
    public void panelMinimizesRestoresMutesDragsAndOpensGmail() {
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        Settings.setIntPref("READER_VOLUME", 9, app);
        // Started with an empty intent, so no reading details are applied and only the panel's own
        // controls are exercised.
        ServiceController<ReaderControlsService> panelService = Robolectric.buildService(ReaderControlsService.class, new Intent()).create().startCommand(0, 1);
        View panel = panelOf(panelService);
        // The test reads params again after each action, relying on the panel updating this same
        // object; x is the starting horizontal position.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel.getLayoutParams();
        int x = params.x;

        // Minimizing hides the button row and moves the panel to x equal to the screen width;
        // while minimized, close starts MainActivity, and minimizing again restores the row and
        // the saved x.
        panel.findViewById(R.id.imgButtonMinimize).performClick();
        assertEquals(View.GONE, panel.findViewById(R.id.rellayoutButtons).getVisibility());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, params.x);
        panel.findViewById(R.id.imgButtonClose).performClick();
        assertEquals(com.ixrino.email.reader.activity.MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        panel.findViewById(R.id.imgButtonMinimize).performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.rellayoutButtons).getVisibility());
        assertEquals(x, params.x);

        // Mute toggles the stream from 9 to 0, and a second click restores 9, the reader volume
        // preference set above.
        panel.findViewById(R.id.imgButtonMute).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        panel.findViewById(R.id.imgButtonMute).performClick();
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Worked drag: down at (100, 100), move to (130, 80), up there; the panel shifts by dx =
        // 30, so params.x becomes x + 30, and the same value is stored in CONTROL_PANEL_LASTPOS_X
        // as a float, compared within 0.5.
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 80, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 130, 80, 0));
        assertEquals(x + 30, params.x);
        assertEquals(x + 30, Settings.getFloatPref("CONTROL_PANEL_LASTPOS_X", 0f, app), 0.5f);

        // Registers a launcher activity under the Gmail package so the subject tap has something
        // to start; the tap starts it, shows the starting toast and minimizes the panel.
        ComponentName gmail = new ComponentName("com.google.android.gm", "com.google.android.gm.GmailActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gmail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gmail, launcher);
        panel.findViewById(R.id.textSubject).performClick();
        assertEquals(gmail, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(app.getString(R.string.toast_starting_gmail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, panel.findViewById(R.id.rellayoutButtons).getVisibility());
    }

    /**
     * Newest broadcast sent by the app; throws if none has been sent.
     */
    private Intent lastBroadcast() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        return intents.get(intents.size() - 1);
    }
}
