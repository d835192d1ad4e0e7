/*
 * Checks how MailEntry.getReadingText builds the spoken text of one mail from four on/off flags:
 * date, sender, summary and subject. Each part that is on ends with ". ". The output also depends
 * on the language, on the READ_ADDRESS, SUMMARY_WORD_COUNT and READ_SHORT_SUMMARY preferences, and
 * on the fixed date of 7 March at 9:05.
 */
package com.ixrino.email.reader.data;

import android.app.Application;

import com.ixrino.email.reader.activity.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.*;

/** The spoken text of one mail, part by part. */
@RunWith(RobolectricTestRunner.class)
public class MailEntryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The summary has twelve words, which is longer than the default cut of ten.
     */
    private final MailEntry mail = new MailEntry("anna@example.com", "Carl", "carl@x.org", "Lunch",
            "one two three four five six seven eight nine ten eleven twelve", date(), "url-1");

    private static long date() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 7, 9, 5);
        return calendar.getTimeInMillis();
    }

    @Test
    public void partsThatAreOnAreSpokenWithTheirWords() {
        // By position, the flags switch on the date, the sender, the summary and the subject. Here
        // the sender and subject are on, giving "from Carl. subject Lunch. ".
        assertEquals("from Carl. subject Lunch. ", mail.getReadingText("en", app, false, true, false, true));
        assertEquals("on 7 March at 9:05. ", mail.getReadingText("en", app, true, false, false, false));
        // With every part off the result is empty, not a lone separator.
        assertEquals("", mail.getReadingText("en", app, false, false, false, false));
    }

    @Test
    public void addressIsReadWhenSwitchedOn() {
        Settings.setBooleanPref("READ_ADDRESS", true, app);
        assertEquals("from Carl carl@x.org. ", mail.getReadingText("en", app, false, true, false, false));
    }

    @Test
    public void summaryIsCutToTheWordCountUnlessFullSummaryIsChosen() {
        // The default cut keeps ten of the twelve words.
        assertEquals("one two three four five six seven eight nine ten. ",
                mail.getReadingText("en", app, false, false, true, false));
        // A word count of 2 cuts the summary to "one two".
        Settings.setIntPref("SUMMARY_WORD_COUNT", 2, app);
        assertEquals("one two. ", mail.getReadingText("en", app, false, false, true, false));
        Settings.setBooleanPref("READ_SHORT_SUMMARY", false, app);
        // Turning the short summary off makes the full summary be read.
        assertEquals(mail.getSummary() + ". ", mail.getReadingText("en", app, false, false, true, false));
    }

    @Test
    public void unsupportedLanguageDropsTheConnectingWords() {
        // For "de" the words "from" and "subject" are left out, but the parts and separators stay.
        assertEquals("Carl. Lunch. ", mail.getReadingText("de", app, false, true, false, true));
    }
}
