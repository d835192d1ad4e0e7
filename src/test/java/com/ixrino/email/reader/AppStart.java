/*
 * A Robolectric test that starts the app as the system would. It launches the activity named by
 * the launcher intent, prints its title and visible text, starts the service that the activity
 * requested, and prints whether it runs and which dialog is showing. It checks nothing; it only
 * prints.
 */
package com.ixrino.email.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrino.email.reader.activity.Settings;
import com.ixrino.email.reader.service.ReaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: plays the host's part under Robolectric. It launches the activity that the
 * manifest's launcher intent names, as Android does, and prints what the screen shows.
 * Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // usage stats stay on this machine
        Settings.setBooleanPref("STATS_FIRST_SENT", true, app);
        // The launcher intent comes from the manifest, so the test follows whichever activity is
        // declared as the entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so all of onCreate's work
        // has run before anything is printed.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        System.out.println("== " + activity.getTitle() + " (" + main.getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
        // This is the service intent the activity sent in onCreate. Robolectric only records it,
        // which is why the next line creates the service by hand.
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("== started: " + service.getComponent().getShortClassName());
        // Android creates the started service
        Robolectric.buildService(ReaderService.class, service).create().startCommand(0, 1);
        System.out.println("== reader service running: " + ReaderService.isRunning());
        // The latest dialog may be the speech-engine tip or any other dialog shown at start.
        // Nothing is printed if none is showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + shadowOf(dialog).getMessage());
        }
    }

    private static void print(View view) {
        // Buttons are TextViews, so their labels are printed too. Only each view's own visibility
        // is checked, not that of its parents.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("[" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
