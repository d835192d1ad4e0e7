/*
 * Checks how ReaderService handles the speech engine's init result. A failed init shows the error
 * toast and leaves the service uninitialized until a RETRY_TTS_INIT action builds a new engine,
 * which then reads the voice test. A voice test asked for while an engine is still starting waits
 * for that engine instead of creating another.
 */
package com.ixrino.email.reader.service;

import android.app.Application;
import android.speech.tts.TextToSpeech;

import com.ixrino.email.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.ixrino.email.reader.ReaderTestSupport.*;
import static org.junit.Assert.*;

/** The speech engine's init result, a retry, and the voice test. */
@RunWith(RobolectricTestRunner.class)
public class SpeechEngineTest {

    @Test
    public void failedInitShowsTheErrorAndRetryStartsANewEngineThatSpeaksTheTest() throws Exception {
        Application app = freshApp();
        Robolectric.buildService(ReaderService.class).create();
        // Kept so the retry can be shown to create a different engine instance.
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        engineReady(TextToSpeech.ERROR);
        assertEquals(app.getString(R.string.error_tts_init), ShadowToast.getTextOfLatestToast());
        assertFalse(ReaderService.isTTSInitialized());

        uiAction(app, "RETRY_TTS_INIT");
        assertNotSame(failed, ShadowTextToSpeech.getLastTextToSpeechInstance());
        engineReady(TextToSpeech.SUCCESS);
        assertTrue(ReaderService.isTTSInitialized());

        ReaderService.readTestIfPossible("Testing the voice", app);
        engineReady(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("Testing the voice"), spoken());
    }

    @Test
    public void speechAskedForWhileTheEngineStartsWaitsForThatEngine() throws Exception {
        Application app = freshApp();
        Robolectric.buildService(ReaderService.class).create();
        TextToSpeech starting = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Two requests before the engine is ready: only the later text is spoken, and the same
        // engine instance stays the newest, so no second engine was made.
        ReaderService.readTestIfPossible("Testing", app);
        ReaderService.readTestIfPossible("Testing the voice", app);
        assertSame(starting, ShadowTextToSpeech.getLastTextToSpeechInstance());
        engineReady(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("Testing the voice"), spoken());
    }
}
