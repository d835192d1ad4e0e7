/*
 * Builds the About screen. It shows the installed version name and wires the share, rate,
 * more-apps and Facebook buttons to a chooser or to links. For users without IS_PREMIUM, it
 * reveals a trial expiry date computed as first-install time plus trial period. A hidden run of
 * rapid logo clicks switches the shared C.debugMode flag. All setup runs once from onCreate
 * through setUIContent, after the layout is inflated, because every findViewById call needs the
 * content view in place.
 */
package com.ixrino.email.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrino.email.reader.C;
import com.ixrino.email.reader.R;
import com.ixrino.email.reader.util.ReaderUtils;
import com.ixrino.email.reader.util.Utils;

import java.util.Date;

public class AboutActivity extends Activity {
	private static final String LOG_TAG = "AboutActivity";

	private Button shareButton;
	private Button moreButton;
	private Button facebookButton;
	private Button rateButton;
	
	private TextView textVersion;
	private ImageView imageLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView; Android rejects window feature requests once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		setUIContent();
	}

	private void setUIContent() {
		// Stays "-" if the package lookup fails, so the label then reads "v -".
		String versionName = "-";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
		} catch (NameNotFoundException e) {
			Log.e(LOG_TAG, "package info not available! " + e.getMessage());
			e.printStackTrace();
		}

		shareButton = (Button) findViewById(R.id.shareButton);
		rateButton = (Button) findViewById(R.id.ratingButton);
		moreButton = (Button) findViewById(R.id.buttonMore);
		facebookButton = (Button) findViewById(R.id.buttonFacebook);
		textVersion = (TextView) findViewById(R.id.textVersion);
		imageLogo = (ImageView) findViewById(R.id.imageInfo);

		textVersion.setText("v " + versionName);
		
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareApp();
			}
		});

		rateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.goToRating(getBaseContext());
			}
		});
		
		moreButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.goToWebLink(getBaseContext(), C.LINK_PLAY_IXRINO_AND_CO);
			}
		});
		
		facebookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.goToWebLink(getBaseContext(), C.LINK_FACEBOOK_MAILREADER);
			}
		});
		
		// rapid clicks on the logo toggle debug mode
		imageLogo.setOnClickListener(new OnClickListener() {
			// Click state kept per listener; lastLogoClickTime starts at 0, so the first click
			// always falls outside the 500 ms window and resets the counter.
			private long lastLogoClickTime;
			private int logoClicks;
			@Override
			public void onClick(View v) {
				// While debug mode is on, any single click turns it off and returns without
				// touching the counters.
				if (C.debugMode) {
					C.debugMode = false;
					Toast.makeText(getBaseContext(), "debug mode disabled", Toast.LENGTH_LONG).show();
					return;
				}
				// A click within 500 ms of the previous one extends the streak, and a slower one
				// restarts it at 0. Since the first click of a streak counts as 0, the greeting
				// appears on the 11th rapid click and debug mode turns on at the 21st.
				if (System.currentTimeMillis() - lastLogoClickTime < 500) {
					logoClicks++;
				} else {
					logoClicks = 0;
				}
				if (logoClicks == 10) {
					Toast.makeText(getBaseContext(), getString(R.string.app_name) + " says heloooooo :)", Toast.LENGTH_SHORT).show();
				}
				if (logoClicks == 20) {
					C.debugMode = true;
					Toast.makeText(getBaseContext(), "debug mode!", Toast.LENGTH_LONG).show();
				}
				// Recorded after the checks, so the next click measures its gap from this one.
				lastLogoClickTime = System.currentTimeMillis();
			}
		});
		
		
		
		// A missing IS_PREMIUM value counts as false, which makes the expiry text visible.
		if (!Settings.getBooleanPref(C.PrefKey.IS_PREMIUM, false, getBaseContext())) {
			findViewById(R.id.textExpiration).setVisibility(View.VISIBLE);
		}
		TextView textViewExpiration = (TextView) findViewById(R.id.textExpiration);
		// Expiry is install time plus trial length; for example, an install at time t with an
		// 864,000,000 ms period gives t + 864,000,000, ten days later.
		Date expirationDate = new Date(ReaderUtils.getFirstInstall(this).getTime() + ReaderUtils.getTrialPeriodMilis(this));
		textViewExpiration.setText(getString(R.string.toast_trial_expires_on) + Utils.getLocalizedDateText(this, expirationDate));
		
	}

	/**
	 * Sends plain text through the system chooser. The body is the share text, a blank line, the
	 * link label with the market link on the next line, then a blank line and the Facebook label
	 * with its URL.
	 */
	protected void shareApp() {

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.text_share_app_title));
		sendIntent.putExtra(
				Intent.EXTRA_TEXT,
				getText(R.string.text_share_app_body) + "\n\n" + getText(R.string.text_share_app_link) + "\n" + Settings.getMarketWebLinkString(this)
				+ "\n\n" + getText(R.string.button_to_facebook) + ": " + C.LINK_FACEBOOK_MAILREADER);
		startActivity(Intent.createChooser(sendIntent, "Share via"));

	}

}
