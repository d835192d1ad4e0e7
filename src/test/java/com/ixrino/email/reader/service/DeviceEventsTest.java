/*
 * Runs the reader service while it reads three mails and sends device events to it: a media-button
 * key, headset unplug and plug, and an incoming call. The resulting state is checked through the
 * broadcasts it sends and the texts the engine was given. The shadow below reports the engine as
 * speaking between a speak and a stop, which lets the service see a reading in progress.
 */
package com.ixrino.email.reader.service;

import android.app.Application;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.ixrino.email.reader.R;
import com.ixrino.email.reader.util.ReaderUtils;
import com.ixrino.email.reader.util.Talker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.ixrino.email.reader.ReaderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The media button, the headset and an incoming call, while the reader service runs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceEventsTest.SpeakingTextToSpeech.class)
public class DeviceEventsTest {

    /** The device's engine is speaking from a speak until it is stopped. */
    @Implements(TextToSpeech.class)
    public static class SpeakingTextToSpeech extends ShadowTextToSpeech {
        @Implementation
        protected boolean isSpeaking() {
            // The engine counts as speaking once something has been spoken and until it is stopped
            // or shut down.
            return getLastSpokenText() != null && !isStopped() && !isShutdown();
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
        ReaderUtils.addAccount("anna@example.com", app);
        startReaderService();
    }

    private void startReading() {
        // Queues the three mails from index 0, then has the engine answer with success so reading
        // begins.
        Talker.getInstance(app).processMails(threeMails(), 0);
        engineAnswers(TextToSpeech.SUCCESS);
    }

    private Intent readingState(String extra) {
        // Finds the first broadcast carrying the given state extra among all broadcasts sent so
        // far.
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        return find(intents, extra);
    }

    @Test
    public void mediaButtonStopsTheReading() {
        startReading();
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        app.sendBroadcast(button);
        idle();
        // After the stop, the third mail's text must never reach the engine.
        assertFalse(spoken().contains("from Sender3. subject S3. "));
        assertNotNull(readingState("READING_STATE_STOPPED"));
    }

    @Test
    public void headsetUnplugPausesTheReading() {
        startReading();
        Intent unplug = new Intent(Intent.ACTION_HEADSET_PLUG);
        unplug.putExtra("state", 0);
        app.sendBroadcast(unplug);
        idle();
        // The pause keeps reading at the first text, so nothing more is spoken.
        assertEquals(1, spoken().size());
        assertNotNull(readingState("READING_STATE_PAUSED"));
    }

    @Test
    public void incomingCallPausesTheReading() {
        startReading();
        // A ringing call pauses the reading, and the paused broadcast carries the CALL_ACTIVE
        // extra.
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertEquals(1, spoken().size());
        assertTrue(readingState("READING_STATE_PAUSED").hasExtra("CALL_ACTIVE"));
    }

    @Test
    public void headsetPlugAnnouncesAndThenChecksMail() throws Exception {
        // Recording starts before the plug event so that the check's broadcasts are caught.
        List<Intent> serviceBroadcasts = recordServiceBroadcasts(app);
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG);
        plug.putExtra("state", 1);
        app.sendBroadcast(plug);
        idle();
        engineReady(TextToSpeech.SUCCESS);
        // The announcement that a check has started is spoken first, before the check itself runs.
        assertEquals(app.getString(R.string.reading_check_started), spoken().get(0));
        awaitCheck(serviceBroadcasts);
        assertTrue(has(serviceBroadcasts, "MAILCHECK_RUNNING"));
        assertEquals(app.getString(R.string.toast_headset_tip), ShadowToast.getTextOfLatestToast());
    }
}
