/*
 * Builds the field list and target URL for a conversion form submission. It sends the device id
 * and three stored timestamps, each filled into a shared static field. setContext must be called
 * first, since getFormData reads the static context.
 */
package com.ixrino.net.forms;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversionData implements IFormData {

	private static Context context;

	private final static String form_url = "https://docs.google.com/forms/d/YOUR_FORM_ID/formResponse";
	
    private final static FormField ff_android_id = new FormField("entry_670340378");
    private final static FormField ff_first_run = new FormField("entry_729408705");
    private final static FormField ff_first_buy_click = new FormField("entry_736755028");
    private final static FormField ff_purchase_time = new FormField("entry_1268628689");
	
	@Override
	public List<FormField> getFormData() {
		// Each call refills the same static FormField objects, so lists from earlier calls see the
		// new values.
		List<FormField> list = new ArrayList<FormField>();
		
		// android id
		ff_android_id.setStatData(
				"P " + 
				Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.ANDROID_ID
						)
				);
		list.add(ff_android_id);
        
		// first run
		ff_first_run.setStatData(new Date(com.ixrino.email.reader.activity.Settings.getLongPref("INSTALL_TIME_MILIS", 0L, context)).toString());
		list.add(ff_first_run);

		// first buy click
		ff_first_buy_click.setStatData(new Date(com.ixrino.email.reader.activity.Settings.getLongPref("FIRST_BUY_CLICK", 0L, context)).toString());
		list.add(ff_first_buy_click);
		
		// purchase time
		ff_purchase_time.setStatData(new Date(com.ixrino.email.reader.activity.Settings.getLongPref("PURCHASE_TIME", 0L, context)).toString());
		list.add(ff_purchase_time);
		
		return list;
	}

	@Override
	public void setContext(Context context) {
		// Stored statically, so the last context set is used by every instance.
		ConversionData.context = context;
	}

	@Override
	public String getFormUrl() {
		return form_url;
	}

}
