/*
 * Exercises the blacklist, replacements and mute-hours dialogs on a plain Activity. It fills their
 * add sub-dialogs, selects and removes list rows, and presses Done. The results are then checked
 * through ReaderUtils' saved data, toasts and broadcasts. The replacement tests also start the
 * reader service and read a test text, so the saved couples are seen to change what the speech
 * engine gets.
 */
package com.ixrino.email.reader.activity.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixrino.email.reader.R;
import com.ixrino.email.reader.data.Hours;
import com.ixrino.email.reader.data.ReplaceStrings;
import com.ixrino.email.reader.service.ReaderService;
import com.ixrino.email.reader.util.ReaderUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static com.ixrino.email.reader.ReaderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The blacklist, replacements and mute hours dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private Application app;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Each button press can open a new dialog, so the most recent one is looked up again whenever
     * it is needed.
     */
    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills the add dialog's fields and presses OK. */
    private static void add(String... texts) {
        AlertDialog addDialog = latest();
        LinearLayout fields = (LinearLayout) shadowOf(addDialog).getView();
        // The texts go to the children at indices 1, 3, 5, …, so text i lands at index 2i + 1 of
        // the dialog's layout.
        for (int i = 0; i < texts.length; i++) {
            ((EditText) fields.getChildAt(2 * i + 1)).setText(texts[i]);
        }
        addDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void blacklistAddsRemovesSavesAndRefusesAnEmptyAddress() {
        // One saved address makes the title start at "Blacklist (1)".
        ReaderUtils.saveBlacklist(new ArrayList<String>(Arrays.asList("a@x.org")), app);
        new FilterDialog(screen, app.getResources().getDisplayMetrics()).showfilterDialog();
        AlertDialog dialog = latest();
        assertEquals("Blacklist (1)", shadowOf(dialog).getTitle().toString());

        dialog.findViewById(R.id.buttonAdd).performClick();
        // An empty address is refused with a toast and nothing is added.
        add("");
        assertEquals(app.getString(R.string.toast_address_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.buttonAdd).performClick();
        add("b@y.org");

        ListView list = (ListView) dialog.findViewById(R.id.filterListView);
        list.performItemClick(null, 0, 0);
        dialog.findViewById(R.id.buttonRemove).performClick();
        assertEquals("Blacklist (1)", shadowOf(dialog).getTitle().toString());
        dialog.findViewById(R.id.buttonDone).performClick();
        assertEquals(Arrays.asList("b@y.org"), ReaderUtils.getSavedBlacklist(app));
        assertEquals(app.getString(R.string.toast_blacklist_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedReplacementChangesTheSpokenTextInTrial() throws Exception {
        ReaderUtils.addAccount("anna@example.com", app);
        startReaderService();
        new ReplacementsDialog(screen, app.getResources().getDisplayMetrics()).showReplacementsDialog();
        AlertDialog dialog = latest();

        dialog.findViewById(R.id.buttonAdd).performClick();
        // An empty original text is refused. An empty replacement, as with "fyi" next, is
        // accepted.
        add("", "nothing");
        assertEquals(app.getString(R.string.toast_orig_text_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.buttonAdd).performClick();
        add("fyi", "");
        dialog.findViewById(R.id.buttonAdd).performClick();
        add("asap", "as soon as possible");
        ((ListView) dialog.findViewById(R.id.replacementsListView)).performItemClick(null, 0, 0);
        dialog.findViewById(R.id.buttonRemove).performClick();
        dialog.findViewById(R.id.buttonDone).performClick();
        assertEquals(1, ReaderUtils.getReplaceStrings(app).getReplaceStrings().size());

        ReaderService.readTestIfPossible("Reply asap", app);
        // The engine's successful start lets the queued test text be spoken with the replacement
        // applied.
        engineReady(TextToSpeech.SUCCESS);
        assertEquals(Collections.singletonList("Reply as soon as possible"), spoken());
    }

    @Test
    public void replacementsAreReplacedAsPlainText() throws Exception {
        ReaderUtils.addAccount("anna@example.com", app);
        startReaderService();
        ReplaceStrings couples = new ReplaceStrings();
        // The originals are matched as plain text. As a regex, "Mr." would also match "Mrs", "c++"
        // would not compile, and "$" in a replacement would be read as a group reference. The
        // expected output keeps "Mrs" unchanged.
        couples.addCouple("c++", "c plus plus");
        couples.addCouple("Mr.", "Mister");
        couples.addCouple("USD", "$");
        ReaderUtils.saveReplaceStrings(app, couples);

        ReaderService.readTestIfPossible("Mrs Lee pays 5 USD for c++", app);
        engineReady(TextToSpeech.SUCCESS);
        assertEquals(Collections.singletonList("Mrs Lee pays 5 $ for c plus plus"), spoken());
    }

    @Test
    public void muteHoursAreSavedRestoredAndWarnedAboutWhileChecksAreOff() {
        SchedulerDialog scheduler = new SchedulerDialog(screen, 1920);
        scheduler.show();
        LinearLayout checks = (LinearLayout) latest().findViewById(R.id.checksLayout);
        // There are 24 checkboxes, one per hour, and index n stands for hour n.
        assertEquals(24, checks.getChildCount());
        ((CheckBox) checks.getChildAt(3)).setChecked(true);
        ((CheckBox) checks.getChildAt(23)).setChecked(true);
        // Checking hour 23 adds the muted mark to its label, which wraps from 23:00 to 0:00.
        assertEquals("  23:00 - 0:00 ( muted )", ((CheckBox) checks.getChildAt(23)).getText().toString());
        latest().findViewById(R.id.buttonDone).performClick();

        Hours saved = ReaderUtils.getMuteHours(app);
        assertTrue(saved.contains(3) && saved.contains(23) && saved.getHours().size() == 2);
        // The first broadcast after saving carries MUTE_HOURS_CHANGED.
        assertTrue(shadowOf(app).getBroadcastIntents().get(0).hasExtra("MUTE_HOURS_CHANGED"));
        // After saving, a dialog appears with the message that the mute hours are not applied.
        assertEquals(app.getString(R.string.dialog_msg_mute_hours_not_applied), shadowOf(latest()).getMessage());

        // A new dialog restores its checks from the saved hours: hour 3 is checked and hour 4 is
        // not.
        new SchedulerDialog(screen, 1920).show();
        checks = (LinearLayout) latest().findViewById(R.id.checksLayout);
        assertTrue(((CheckBox) checks.getChildAt(3)).isChecked());
        assertFalse(((CheckBox) checks.getChildAt(4)).isChecked());
    }
}
