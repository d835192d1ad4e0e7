/*
 * Collects device details for a one-time form submission: manufacturer, model with core count, OS
 * and app version, device id, SIM country and operator, and default language. Each value is
 * written into a shared static FormField and added to a new list in a fixed order. setContext must
 * run before getFormData, which reads the static context for system services, package info and
 * settings.
 */
package com.ixrino.net.forms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixrino.email.reader.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FirstFormData implements IFormData {

	private static Context context;

	private final static String form_url = "https://docs.google.com/forms/d/YOUR_FORM_ID/formResponse";
	
    private final static FormField ff_brand = new FormField("entry_757211094", "");
    private final static FormField ff_model = new FormField("entry_683731527", "");
    private final static FormField ff_version = new FormField("entry_1867285327", "");
    private final static FormField ff_id = new FormField("entry_1964360089", "");
    private final static FormField ff_country = new FormField("entry_2091553077", "");
    private final static FormField ff_defLocale = new FormField("entry_24870599", "");
	
	@Override
	public List<FormField> getFormData() {
		List<FormField> list = new ArrayList<FormField>();
		
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		
		// brand
		ff_brand.setStatData(Build.MANUFACTURER);
		list.add(ff_brand);
        
		// model
		ff_model.setStatData(Build.MODEL + " (C " + Utils.getNumCores() + ")");
		list.add(ff_model);

		// version
		int verCode = 0;
		// If the app's own package info cannot be found, the version code stays 0 and the field
		// still gets sent.
		try {
			verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Joins the OS release, API level and app version code, for example "release, 33, v_12".
		ff_version.setStatData(Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT + ", v_" + verCode);
		list.add(ff_version);

		// id
		ff_id.setStatData(
						"P " + 
						Settings.Secure.getString(
								context.getContentResolver(),
								Settings.Secure.ANDROID_ID
								)
					);
		list.add(ff_id);
		
		// country
		ff_country.setStatData(telephonyManager.getSimCountryIso() + " (" + telephonyManager.getSimOperatorName() + ")");
		list.add(ff_country);
		
		// Default locale
		ff_defLocale.setStatData(Locale.getDefault().getLanguage());
		list.add(ff_defLocale);

		return list;
	}

	@Override
	public void setContext(Context context) {
		FirstFormData.context = context;
	}

	@Override
	public String getFormUrl() {
		return form_url;
	}

}
