/*
 * Lets the user choose mute hours with 24 check boxes in a dialog, one per hour of the day. show
 * builds the boxes, with ids offset by CHECK_BASE_ID, then restoreValues checks the saved hours.
 * Done calls saveValues, which gathers the checked indices into Hours, saves them through
 * ReaderUtils, broadcasts a UI action and shows an alert when the mail check frequency preference
 * is 0. A box's array index is used as its hour, so checkBoxes must be built by show before
 * restoreValues or saveValues run.
 */
package com.ixrino.email.reader.activity.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixrino.email.reader.C;
import com.ixrino.email.reader.R;
import com.ixrino.email.reader.activity.Settings;
import com.ixrino.email.reader.data.Hours;
import com.ixrino.email.reader.util.ReaderUtils;
import com.ixrino.email.reader.util.Utils;

public class SchedulerDialog {

	private Context context;
	private int displayHeight;
	private CheckBox[] checkBoxes;
	private AlertDialog dialog;

	/**
	 * Box ids are this base plus the hour, so the listener and getHourCheckText can recover the
	 * hour from the view id.
	 */
	static final int CHECK_BASE_ID = 10000;

	public SchedulerDialog(Context context, int displayHeight) {
		this.context = context;
		this.displayHeight = displayHeight;
	}

	public void show() {

		CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {

				// Checked boxes get the emphasized color, the header background and a "muted"
				// suffix. Unchecked ones go back to white text on a transparent background.
				button.setTextColor(isChecked ? context.getResources()
						.getColor(R.color.color_icon_header_emphasized) : context
							.getResources().getColor(android.R.color.white));

				button.setBackgroundColor(isChecked ? context.getResources()
						.getColor(R.color.color_icon_header) : context
							.getResources().getColor(
									android.R.color.transparent));

				button.setText(getHourCheckText(button.getId(), isChecked));
			}
		};

		View layout = LayoutInflater.from(context).inflate(R.layout.scheduler, null);

		LinearLayout checksLayout = (LinearLayout) layout.findViewById(R.id.checksLayout);

		Button buttonDone = (Button) layout.findViewById(R.id.buttonDone);
		buttonDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				saveValues(true);
			}
		});

		// one check box per hour of the day
		checkBoxes = new CheckBox[24];
		for (int i = 0; i < 24; i++) {
			CheckBox check = new CheckBox(context);
			check.setId(i + CHECK_BASE_ID);
			check.setText(getHourCheckText(check.getId(), false));
			check.setOnCheckedChangeListener(mCheckListener);
			checksLayout.addView(check);
			checkBoxes[i] = check;
		}

		AlertDialog.Builder muteDialog = new AlertDialog.Builder(context, Utils.getDialogTheme());
		muteDialog.setTitle(R.string.dialog_title_mute_time);
		muteDialog.setView(layout);

		dialog = muteDialog.show();
		
		// Runs after the boxes exist. setChecked fires the listener, so restored hours also get
		// the muted styling and label.
		restoreValues();
	}
	
	protected String getHourCheckText(int id, boolean isChecked) {
		// Example: id 10005 gives "  5:00 - 6:00". For hour 23 the end wraps to 0, giving "  23:00
		// - 0:00".
		String tiFrom = (id - CHECK_BASE_ID) + ":00";
		String tiTo = (id - CHECK_BASE_ID < 23 ? (id - CHECK_BASE_ID + 1) : 0) + ":00";

		StringBuilder sb = new StringBuilder();
		sb.append("  ").append(tiFrom).append(" - ").append(tiTo);

		if (isChecked) {
			sb.append(" ( " + context.getString(R.string.text_muted) + " )");
		}
		
		return sb.toString();
	}

	private void adjustViewHeight(View view, float coeff) {

		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = Math.round(displayHeight * coeff); 
		view.setLayoutParams(params);
	}
	
	protected void saveValues(boolean dismiss) {
		
		Hours hours = new Hours();
		
		// Index b is the hour of day, 0 to 23.
		for (int b=0; b<checkBoxes.length; b++) {
			if (checkBoxes[b].isChecked()) {
				hours.addHour(b);
			}
		}
		
		if (ReaderUtils.saveMuteHours(context, hours)) {
			Toast.makeText(context, R.string.toast_mutehours_saved, Toast.LENGTH_LONG).show();
			
			// The broadcast carries the MUTE_HOURS_CHANGED flag and is sent only after a
			// successful save.
			Intent muteHoursChanged = new Intent("com.ixrino.email.reader.UI_ACTION");
			muteHoursChanged.putExtra("MUTE_HOURS_CHANGED", true);
			context.sendBroadcast(muteHoursChanged);
			
			// With MAIL_CHECK_FREQ at 0, the hours are saved, but an alert tells the user they are
			// not applied.
			if (Settings.getIntPref("MAIL_CHECK_FREQ", C.DefValue.MAIL_CHECK_FREQ, context) == 0) {
				
				notifyMuteHoursNotApplied();
			}
		} else {
			Toast.makeText(context, R.string.toast_save_failed, Toast.LENGTH_LONG).show();
		}
		
		// Passing false leaves the dialog open after saving.
		if (dismiss) {
			dialog.dismiss();
		}
	}

	private void notifyMuteHoursNotApplied() {
		Utils.showSimpleAlertDialog(context, 
				context.getString(R.string.dialog_msg_mute_hours_not_applied), 
				context.getString(R.string.button_ok), 
				context.getString(R.string.dialog_title_mail_check_off));
	}
	
	protected void restoreValues() {
		Hours defHours = ReaderUtils.getMuteHours(context);
		
		for (Hours.Hour hour : defHours.getHours()) {
			// Each saved hour is used directly as an array index, so it must be in 0 to 23.
			checkBoxes[hour.getHourOfDay()].setChecked(true);
		}
	}
	
	protected String getTimeInfo() {
		
		StringBuilder timeInfo = new StringBuilder();
		
		return timeInfo.toString();
	}
}
