/*
 * Runs manual mail checks against a fake feed server and checks what is spoken and what the reader
 * service broadcasts. Each account gets an account-manager entry, an optional feed token and an
 * entry in the reader's own account list, and the same token string keys the account's mailbox on
 * the server. checkNow clears the recorded broadcasts, sends a MAIL_CHECK_NOW UI action and waits
 * for the check, so each assertion sees only that check's broadcasts. The cases are new mails, the
 * blacklist, account naming, a check during a paused reading, token failures, no account, and a
 * muted hour.
 */
package com.ixrino.email.reader.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.ixrino.email.reader.activity.Settings;
import com.ixrino.email.reader.data.Hours;
import com.ixrino.email.reader.service.ReaderService;
import com.ixrino.email.reader.stub.GmailFeedServer;
import com.ixrino.email.reader.util.ReaderUtils;
import com.ixrino.email.reader.util.Talker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.ixrino.email.reader.ReaderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GmailCheckerTest {

    /**
     * Scope under which account() stores feed tokens, the same scope ScheduledCheckTest uses.
     */
    private static final String TOKEN_TYPE = "oauth2:https://mail.google.com/mail/feed/atom";

    private Application app;
    private GmailFeedServer feed;
    private ServiceController<ReaderService> service;
    /**
     * Broadcasts from the reader service, recorded from setUp on; checkNow empties the list before
     * each check.
     */
    private List<Intent> serviceBroadcasts;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
        feed = new GmailFeedServer();
        Settings.setStringPref("GMAIL_FEED_URL", feed.getFeedUrl(), app);
        serviceBroadcasts = recordServiceBroadcasts(app);
        service = startReaderService();
    }

    @After
    public void tearDown() {
        service.destroy();
        feed.stop();
    }

    private Account account(String name, String token) {
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // A null token leaves the account with no stored token, which the refused-token test uses
        // to make the check fail.
        if (token != null) {
            AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, token);
        }
        ReaderUtils.addAccount(name, app);
        return account;
    }

    private void checkNow() throws InterruptedException {
        // Clearing first keeps broadcasts of an earlier check from satisfying find or has.
        serviceBroadcasts.clear();
        Intent checkNow = new Intent("com.ixrino.email.reader.UI_ACTION");
        checkNow.putExtra("MAIL_CHECK_NOW", true);
        app.sendBroadcast(checkNow);
        idle();
        awaitCheck(serviceBroadcasts);
    }

    @Test
    public void checkNowSpeaksEachNewMailOnceAndSkipsBlacklistedSenders() throws Exception {
        account("anna@example.com", "t1");
        account("ben@example.com", "t2");
        feed.addMailbox("t1", "anna@example.com");
        feed.addMailbox("t2", "ben@example.com");
        feed.addMail("t1", "Carl", "carl@example.com", "Lunch", "Pizza at noon?", new Date());
        checkNow();
        assertTrue(spoken().get(0), spoken().get(0).contains("subject Lunch"));

        // Second check: the first account gets a mail from the blacklisted sender and the second a
        // normal one; the single utterance counts the one skipped mail and reads only the second
        // account's mail.
        ReaderUtils.saveBlacklist(new ArrayList<String>(Arrays.asList("spam@ads.example")), app);
        feed.addMail("t1", "Ads", "spam@ads.example", "Offer", "Buy now", new Date());
        feed.addMail("t2", "Dora", "dora@example.com", "Report", "Numbers attached", new Date());
        checkNow();
        assertEquals(1, spoken().size());
        assertEquals("New email. 1 blacklisted skipped. Account ben. from Dora. subject Report. ", spoken().get(0));

        // A third check with nothing new adds no utterance and broadcasts MAIL_NOTHING_NEW.
        checkNow();
        assertEquals(1, spoken().size());
        assertTrue(has(serviceBroadcasts, "MAIL_NOTHING_NEW"));
    }

    @Test
    public void eachAccountIsNamedWhenItsMailsAreRead() throws Exception {
        account("maria@example.com", "t1");
        account("tomas@example.com", "t2");
        feed.addMailbox("t1", "maria@example.com");
        feed.addMailbox("t2", "tomas@example.com");
        feed.addMail("t1", "Eva", "eva@example.com", "Lunch on Friday", "At one?", new Date());
        feed.addMail("t2", "Petr", "petr@example.com", "Invoice 42", "Attached", new Date());
        // Two accounts with one mail each: the summary "2 new emails." comes first, and each
        // account's part starts with "Account" and the name before the @, such as maria.
        checkNow();
        assertEquals(2, spoken().size());
        assertTrue(spoken().get(0), spoken().get(0).startsWith("2 new emails. Account maria. from Eva."));
        assertTrue(spoken().get(1), spoken().get(1).startsWith("Account tomas. "));
    }

    @Test
    public void aCheckAfterAPauseReadsAllItsMails() throws Exception {
        account("anna@example.com", "t1");
        feed.addMailbox("t1", "anna@example.com");
        Talker.getInstance(app).processMails(threeMails(), 0);
        // engineAnswers lets the first prepared mail reach the engine before the pause, so the
        // check starts while a reading of three mails is paused after its first mail.
        engineAnswers(TextToSpeech.SUCCESS);
        uiAction(app, "PAUSE_READING");
        feed.addMail("t1", "Eva", "eva@example.com", "Lunch", "At one?", new Date());
        feed.addMail("t1", "Petr", "petr@example.com", "Invoice", "Attached", new Date());
        checkNow();
        // the paused mail, then both new ones
        assertEquals(3, spoken().size());
    }

    @Test
    public void refusedTokenOrUnknownTokenFailsTheCheck() throws Exception {
        Account anna = account("anna@example.com", null);
        // First pass, with no token: the check fails yet still broadcasts MAILCHECK_FINISHED.
        checkNow();
        assertNotNull(find(serviceBroadcasts, "MAIL_CHECK_FAILED"));
        assertTrue(has(serviceBroadcasts, "MAILCHECK_FINISHED"));

        AccountManager.get(app).setAuthToken(anna, TOKEN_TYPE, "expired");
        // Second pass: the server answers 401 to a token it has no mailbox for, and the failure
        // text gives the status and the account.
        checkNow();
        assertEquals("HTTP 401 for anna@example.com", find(serviceBroadcasts, "MAIL_CHECK_FAILED").getStringExtra("MAIL_CHECK_FAILED"));
    }

    @Test
    public void checkWithoutAccountFails() throws Exception {
        // With no account in the reader's list, the failure carries the no-account toast text.
        checkNow();
        assertEquals(app.getString(com.ixrino.email.reader.R.string.toast_no_account_present),
                find(serviceBroadcasts, "MAIL_CHECK_FAILED").getStringExtra("MAIL_CHECK_FAILED"));
    }

    @Test
    public void scheduledRunInAMutedHourFetchesNothing() throws Exception {
        account("anna@example.com", "t1");
        feed.addMailbox("t1", "anna@example.com");
        Hours hours = new Hours();
        // Marks the current hour as muted; refreshStopCheckingHours is called before run() so the
        // checker singleton sees the hours saved just above, and run() executes on this thread, so
        // a request count of zero shows the muted hour stopped the fetch.
        hours.addHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        ReaderUtils.saveMuteHours(app, hours);
        GmailChecker checker = GmailChecker.getInstance(app);
        checker.refreshStopCheckingHours(app);
        checker.run();
        assertEquals(0, feed.getRequestCount());
    }
}
