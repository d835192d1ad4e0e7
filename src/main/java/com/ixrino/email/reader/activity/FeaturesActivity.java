/*
 * Screen with two exits: one opens MainActivity and closes this screen, the other closes it and
 * hands off to ReaderUtils.purchasePremium.
 */
package com.ixrino.email.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.ixrino.email.reader.R;
import com.ixrino.email.reader.util.ReaderUtils;

/**
 * activity to explain the most important premium features (in one screen)
 * */
public class FeaturesActivity extends Activity{
		
	private Button buttonLater;
	private Button buttonGoPro;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature request has to precede setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pro_features);
		
		buttonLater = (Button) findViewById(R.id.buttonProLater);
		buttonGoPro = (Button) findViewById(R.id.buttonGoPro);
		
		buttonLater.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts MainActivity before finishing, so the main screen replaces this one.
				Intent i = new Intent(getBaseContext(), MainActivity.class);
				startActivity(i);
				FeaturesActivity.this.finish();				
			}
		});
		
		buttonGoPro.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes this screen first, then calls ReaderUtils.purchasePremium with the base
				// context rather than the activity.
				FeaturesActivity.this.finish();
				ReaderUtils.purchasePremium(getBaseContext());				
			}
		});
		
		super.onCreate(savedInstanceState);
	}
}
