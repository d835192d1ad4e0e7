/*
 * Follows a scheduled mail check end to end: an intent goes to AlarmReceiver, which must leave a
 * pending job for ReaderService under its JOB_ID, and the test then runs the service's work itself
 * and idles. A fake feed server holds one mail for one token-backed account, so a scheduled check
 * makes one feed request and speaks that mail, while a boot broadcast makes none. Both paths must
 * leave the next alarm about FREQUENCY ahead.
 */
package com.ixrino.email.reader.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.SystemClock;

import com.ixrino.email.reader.activity.Settings;
import com.ixrino.email.reader.listener.AlarmReceiver;
import com.ixrino.email.reader.stub.GmailFeedServer;
import com.ixrino.email.reader.util.ReaderUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static com.ixrino.email.reader.ReaderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Alarm, AlarmReceiver, ReaderService's work, the check and the next alarm; boot reschedules. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledCheckTest {

    /**
     * Check interval of 30 minutes in milliseconds, stored as MAIL_CHECK_FREQ; the next alarm must
     * fall within the last minute before it.
     */
    private static final int FREQUENCY = 30 * 60 * 1000;

    private Application app;
    private GmailFeedServer feed;
    private ReaderService service;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
        feed = new GmailFeedServer();
        Settings.setStringPref("GMAIL_FEED_URL", feed.getFeedUrl(), app);
        Settings.setIntPref("MAIL_CHECK_FREQ", FREQUENCY, app);
        Account anna = new Account("anna@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(anna);
        // The same token string t1 is given to the account manager for the feed scope and used as
        // the mailbox key on the fake server.
        AccountManager.get(app).setAuthToken(anna, "oauth2:https://mail.google.com/mail/feed/atom", "t1");
        feed.addMailbox("t1", "anna@example.com");
        feed.addMail("t1", "Carl", "carl@example.com", "Lunch", "Pizza at noon?", new Date());
        ReaderUtils.addAccount("anna@example.com", app);
        service = startReaderService().get();
        alarms = (AlarmManager) app.getSystemService(AlarmManager.class);
    }

    @After
    public void tearDown() {
        feed.stop();
    }

    /** The alarm's broadcast reaches AlarmReceiver, which enqueues the work; the system runs it. */
    private void deliver(Intent intent) {
        // The scheduler never runs the job here; only its target class is checked, then
        // onHandleWork is called directly with the same intent and idle runs whatever was queued
        // on the looper meanwhile.
        new AlarmReceiver().onReceive(app, intent);
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(JobScheduler.class)).getPendingJob(ReaderService.JOB_ID);
        assertEquals(ReaderService.class.getName(), job.getService().getClassName());
        service.onHandleWork(intent);
        idle();
    }

    private long nextAlarmFromNow() {
        // Trigger time minus elapsedRealtime, so the alarm is read on the elapsed-realtime clock;
        // throws NullPointerException when no alarm is scheduled.
        return shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
    }

    @Test
    public void scheduledWorkChecksMailAndSetsTheNextAlarm() {
        Intent alarm = new Intent("com.ixrino.email.reader.SERVICE");
        alarm.putExtra("SCHEDULED_CHECK", true);
        deliver(alarm);
        assertEquals(1, feed.getRequestCount());
        // Speech waits for the engine; reporting success lets the mail found by the check be
        // spoken.
        engineReady(android.speech.tts.TextToSpeech.SUCCESS);
        assertTrue(spoken().get(0).contains("subject Lunch"));
        long fromNow = nextAlarmFromNow();
        // Worked bound: with FREQUENCY at 1,800,000 ms, fromNow must lie above 1,740,000 and at
        // most 1,800,000.
        assertTrue(fromNow > FREQUENCY - 60000 && fromNow <= FREQUENCY);
    }

    @Test
    public void bootCompletedReschedulesTheChecks() {
        // No alarm exists before the boot broadcast, so the one found afterwards comes from the
        // boot handling, which fetches no mail.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, feed.getRequestCount());
        long fromNow = nextAlarmFromNow();
        assertTrue(fromNow > FREQUENCY - 60000 && fromNow <= FREQUENCY);
    }
}
