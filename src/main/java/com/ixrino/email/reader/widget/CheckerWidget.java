/*
 * Runs a home-screen widget whose button asks for a mail check and is swapped for a flipper view
 * while a check runs. A tap comes back to this provider as a private action, which is forwarded as
 * a UI action broadcast and marks a static flag. Status broadcasts from the mail service switch
 * the views. On failure or nothing new, a toast appears only if the flag shows the user started
 * the check, and then the flag is cleared.
 */
package com.ixrino.email.reader.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixrino.email.reader.R;
import com.ixrino.email.reader.util.ReaderUtils;

public class CheckerWidget extends AppWidgetProvider {

	/**
	 * Static because each broadcast may reach a fresh receiver instance. It is set when a tap is
	 * forwarded and cleared on a failure or nothing-new result, so toasts only follow checks the
	 * user asked for.
	 */
	private static boolean requestedCheck = false;

	private static final String LOG_TAG = "com.ixrino.email.reader.widget.CheckerWidget";
	private static final String ACTION_CHECK_NOW = "com.ixrino.email.reader.widget.ACTION_CHECK_NOW";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidgets(appWidgetManager, context, appWidgetIds, false);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Rebuilds the whole layout and pushes it to every given id. With isChecking true the button
	 * is hidden and the flipper shown, and false does the reverse. The click intent is attached on
	 * each rebuild because the new RemoteViews replaces the previous one.
	 */
	private void updateWidgets(AppWidgetManager appWidgetManager, Context context, int[] appWidgetIds, boolean isChecking) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_checker);
		remoteViews.setImageViewResource(R.id.imgButtonWidgetSwitch, R.drawable.mail_reader_logo);
		remoteViews.setViewVisibility(R.id.imgButtonWidgetSwitch, isChecking?View.GONE:View.VISIBLE);
		remoteViews.setViewVisibility(R.id.viewFlipper, isChecking?View.VISIBLE:View.GONE);
		Intent intent = new Intent(context, getClass());
		intent.setAction(ACTION_CHECK_NOW);
		// Request code 0 with no extras, so every rebuild points the button at the same broadcast.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.imgButtonWidgetSwitch, pendingIntent);
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Status broadcasts carry no widget ids, so all ids of this provider are looked up here.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CheckerWidget.class));
		String act = intent.getAction();
		if (act != null) {
			if (act.equals(ACTION_CHECK_NOW)) {
				Intent uiActionEvent = new Intent("com.ixrino.email.reader.UI_ACTION");
				uiActionEvent.putExtra("MAIL_CHECK_NOW", true);
				context.sendBroadcast(uiActionEvent);
				requestedCheck = true;
			} else if (act.equals("com.ixrino.email.reader.SERVICE")) {
				if (intent.hasExtra("MAILCHECK_RUNNING")) {
					updateWidgets(appWidgetManager, context, appWidgetIds, true);
				} else if (intent.hasExtra("MAILCHECK_FINISHED")) {
					updateWidgets(appWidgetManager, context, appWidgetIds, false);
				} else if (intent.hasExtra("MAIL_CHECK_FAILED")) {
					if (requestedCheck) {
						String[] accounts = ReaderUtils.getAccounts(context);
						// With no account configured the failure text is replaced by a fixed
						// message; otherwise the text carried in the extra is shown.
						if (accounts == null || accounts.length == 0) {
							Toast.makeText(context, R.string.toast_no_account_present, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(context, intent.getStringExtra("MAIL_CHECK_FAILED"),
									Toast.LENGTH_LONG).show();
						}
						updateWidgets(appWidgetManager, context, appWidgetIds, false);
					}
					requestedCheck = false;
				} else if (intent.hasExtra("MAIL_NOTHING_NEW")) {
					if (requestedCheck) {
						Toast.makeText(context, R.string.text_nothing_to_read, Toast.LENGTH_LONG).show();
					}
					requestedCheck = false;
				}
			}
		}
		// The base class still dispatches standard widget broadcasts, such as updates to onUpdate.
		super.onReceive(context, intent);
	}
}
