/*
 * Checks the mail-check widget against the service's broadcasts. A tap on its switch button must
 * broadcast MAIL_CHECK_NOW, MAILCHECK_RUNNING and MAILCHECK_FINISHED swap the button and the
 * flipper between shown and gone, and a MAIL_NOTHING_NEW toast follows only the first such
 * broadcast after the tap.
 */
package com.ixrino.email.reader.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.ixrino.email.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import static com.ixrino.email.reader.ReaderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckerWidgetTest {

    private Application app;

    private void service(String extra) {
        // Sends the service's broadcast action, limited to this package, with one boolean extra;
        // idle delivers it before the views are read.
        Intent intent = new Intent("com.ixrino.email.reader.SERVICE");
        intent.setPackage(app.getPackageName());
        intent.putExtra(extra, true);
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void tapAsksForACheckAndTheCheckSwitchesTheViews() throws Exception {
        app = freshApp();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget inflates widget_checker and returns the id; getViewFor is called again
        // after each broadcast so the views from the latest update are read.
        int id = widgets.createWidget(CheckerWidget.class, R.layout.widget_checker);

        widgets.getViewFor(id).findViewById(R.id.imgButtonWidgetSwitch).performClick();
        idle();
        assertNotNull(find(shadowOf(app).getBroadcastIntents(), "MAIL_CHECK_NOW"));

        service("MAILCHECK_RUNNING");
        // While a check runs the switch button is gone and the flipper shown; finishing reverses
        // both.
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.imgButtonWidgetSwitch).getVisibility());
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.viewFlipper).getVisibility());
        service("MAILCHECK_FINISHED");
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.imgButtonWidgetSwitch).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.viewFlipper).getVisibility());

        service("MAIL_NOTHING_NEW");
        assertEquals(app.getString(R.string.text_nothing_to_read), ShadowToast.getTextOfLatestToast());
        // only a check that the widget asked for is told
        ShadowToast.reset();
        service("MAIL_NOTHING_NEW");
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
