/*
 * Round-trips the mute hours, the replacement couples, the blacklist and the last mails through
 * ReaderUtils' save and get methods. Each save returns true on success. With nothing saved, the
 * loaders return empty objects, except for the blacklist, which comes back null.
 */
package com.ixrino.email.reader.data;

import android.app.Application;

import com.ixrino.email.reader.util.ReaderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

/** What ReaderUtils saves with Java serialization survives a save and a load. */
@RunWith(RobolectricTestRunner.class)
public class SavedDataTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void muteHoursReplacementsAndBlacklistSurviveSaveAndLoad() {
        Hours hours = new Hours();
        hours.addHour(0);
        hours.addHour(23);
        assertTrue(ReaderUtils.saveMuteHours(app, hours));
        Hours loaded = ReaderUtils.getMuteHours(app);
        assertEquals(2, loaded.getHours().size());
        assertTrue(loaded.contains(23));
        // Only the hours that were added are present.
        assertFalse(loaded.contains(12));

        ReplaceStrings strings = new ReplaceStrings();
        strings.addCouple("asap", "as soon as possible");
        // An empty replacement is stored and loaded as "" and keeps its position in the list.
        strings.addCouple("fyi", "");
        assertTrue(ReaderUtils.saveReplaceStrings(app, strings));
        ReplaceStrings.StringCouple second = ReaderUtils.getReplaceStrings(app).getReplaceStrings().get(1);
        assertEquals("fyi", second.getOriginal());
        assertEquals("", second.getReplacement());

        assertTrue(ReaderUtils.saveBlacklist(new ArrayList<String>(Arrays.asList("a@x.org", "b@y.org")), app));
        assertEquals(Arrays.asList("a@x.org", "b@y.org"), ReaderUtils.getSavedBlacklist(app));
    }

    @Test
    public void nothingSavedLoadsEmpty() {
        assertTrue(ReaderUtils.getMuteHours(app).getHours().isEmpty());
        assertFalse(ReaderUtils.getReplaceStrings(app).hasReplacements());
        // The blacklist is the one loader that gives null rather than an empty list when nothing
        // is saved.
        assertNull(ReaderUtils.getSavedBlacklist(app));
        assertTrue(ReaderUtils.getLastMails(app).areEmpty());
    }

    @Test
    public void lastMailsSurviveAndRemovingAnAccountDropsItsMails() {
        Emails emails = new Emails();
        emails.addMail(new MailEntry("anna@example.com", "Carl", "carl@x.org", "Lunch", "Pizza", 0L, "url-1"));
        emails.addMail(new MailEntry("ben@example.com", "", "dora@x.org", "Report", "Numbers", 0L, "url-2"));
        assertTrue(ReaderUtils.saveLastMails(app, emails));
        assertEquals("dora@x.org", ReaderUtils.getLastMails(app).getMails().get(1).getFromName());

        // Deleting by account removes that account's mail. The other account's mail remains in
        // first place.
        assertTrue(ReaderUtils.deleteLastEmails("anna@example.com", app));
        ArrayList<MailEntry> left = ReaderUtils.getLastMails(app).getMails();
        assertEquals(1, left.size());
        assertEquals("url-2", left.get(0).getMailUrl());
    }
}
