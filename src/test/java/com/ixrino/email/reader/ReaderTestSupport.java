package com.ixrino.email.reader;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.JobIntentService;

import com.ixrino.email.reader.activity.Settings;
import com.ixrino.email.reader.data.Emails;
import com.ixrino.email.reader.data.MailEntry;
import com.ixrino.email.reader.service.ReaderService;
import com.ixrino.email.reader.task.GmailChecker;
import com.ixrino.email.reader.util.Talker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in tests: a fresh process, the speech engine's answers and the main looper.
 */
public final class ReaderTestSupport {

    private static TextToSpeech answered;

    private ReaderTestSupport() {
    }

    /** A new process: the app's singletons start empty; usage stats stay on this machine. */
    public static Application freshApp() throws Exception {
        setStatic(Talker.class, "talker", null);
        setStatic(GmailChecker.class, "instance", null);
        setStatic(ReaderService.class, "talker", null);
        setStatic(ReaderService.class, "isRunning", false);
        setStatic(ReaderService.class, "engineLocale", null);
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        C.debugMode = false;
        answered = null;
        Application app = RuntimeEnvironment.getApplication();
        Settings.setBooleanPref(C.PrefKey.STATS_FIRST_SENT, true, app);
        return app;
    }

    public static ServiceController<ReaderService> startReaderService() {
        ServiceController<ReaderService> controller = Robolectric.buildService(ReaderService.class).create();
        engineReady(TextToSpeech.SUCCESS);
        return controller;
    }

    /** The speech engine answers the app's latest init, if it has not yet, and the app acts on it. */
    public static void engineReady(int status) {
        engineAnswers(status);
        idle();
    }

    /** The speech engine answers the app's latest init, if it has not yet. */
    public static void engineAnswers(int status) {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && tts != answered) {
            answered = tts;
            shadowOf(tts).getOnInitListener().onInit(status);
        }
    }

    /** Sends a UI action, as the app's screens do, and lets the app act on it. */
    public static void uiAction(Context context, String action) {
        Intent intent = new Intent("com.ixrino.email.reader.UI_ACTION");
        intent.putExtra(action, true);
        context.sendBroadcast(intent);
        idle();
    }

    /** Three mails of one account, subjects S1 to S3. */
    public static Emails threeMails() {
        Emails emails = new Emails();
        for (int i = 1; i <= 3; i++) {
            emails.addMail(new MailEntry("anna@example.com", "Sender" + i, "s" + i + "@x.org", "S" + i,
                    "Summary " + i, System.currentTimeMillis(), "url-" + i));
        }
        return emails;
    }

    /** What the latest engine was given to speak. */
    public static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the SERVICE broadcasts that the app sends. */
    public static List<Intent> recordServiceBroadcasts(Context context) {
        final List<Intent> received = new ArrayList<Intent>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.ixrino.email.reader.SERVICE"));
        return received;
    }

    /** Waits for the running mail check to finish, then lets the app and the engine act on it. */
    public static void awaitCheck(List<Intent> serviceBroadcasts) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!has(serviceBroadcasts, "MAILCHECK_FINISHED") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        idle();
        engineReady(TextToSpeech.SUCCESS);
    }

    public static Intent find(List<Intent> intents, String extra) {
        for (Intent intent : intents) {
            if (intent.hasExtra(extra)) {
                return intent;
            }
        }
        return null;
    }

    public static boolean has(List<Intent> intents, String extra) {
        return find(intents, extra) != null;
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
