/*
 * Posts a list of form fields as a URL-encoded body to a form URL and retries on failure. sendOnce
 * tries sendData at once. If the send throws, sendOnce stores the URL and fields on the shared
 * instance and posts senderRunnable on the static Handler. senderRunnable keeps retrying every ten
 * minutes until a send returns without an exception.
 */
package com.ixrino.email.reader.util;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ixrino.net.HttpRequest;
import com.ixrino.net.forms.FormField;

import java.net.URLEncoder;
import java.util.List;

public class StatSender {
	private static final String LOG_TAG= StatSender.class.getName();
	/**
	 * 10 * 60 * 1000 = 600000 ms, so retries come ten minutes apart.
	 */
	private static final long RECURR_SEND_MILIS = 10 * 60 * 1000;

	private static StatSender sender;
	
	/**
	 * new Handler() binds to the Looper of the thread that first loads this class, so retries run
	 * on that thread.
	 */
	private static Handler handler = new Handler();
	private List<FormField> fields;
	private String formUrl;
	
	public static StatSender getInstance(){
		if(sender == null){
			sender = new StatSender();
		}
		return sender;
	}
	
	public void sendOnce(String formUrl, List<FormField> fields){
		try {
			sendData(formUrl, fields);
		} catch (Exception e) {
			Log.e(LOG_TAG, "failed to send data: " + e.getMessage() 
					+ ". Trying again in " + RECURR_SEND_MILIS);
			// senderRunnable reads these two fields, so only the most recently failed request is
			// retried.
			this.formUrl = formUrl;
			this.fields = fields;
			
			handler.postDelayed(senderRunnable, RECURR_SEND_MILIS);
		}
	}
	
	public String sendData(String formUrl, List<FormField> fields) throws Exception{
		// A null or empty URL returns null without sending and without scheduling a retry.
		if(TextUtils.isEmpty(formUrl)){
			return null;
		}
		if(fields == null || fields.isEmpty()){
			Log.e(LOG_TAG, "No form data to send.");
			return null;
		}else{			
			StringBuffer content = new StringBuffer();

			for(FormField field : fields){
				// Only values are URL-encoded and ids are appended raw; for example, fields a="x
				// y" and b="z" give "a=x+y&b=z".
				content.append((content.length() != 0) ? "&" : "")
				.append(field.getId()).append("=")
				.append(URLEncoder.encode(field.getStatData(), "UTF-8"));
			}
			return new HttpRequest().sendPost(formUrl, content.toString());
		}		
	}
	
	Runnable senderRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				sendData(formUrl, fields);
				// After a successful send, pending posts of this runnable are dropped, so the
				// retry loop ends.
				handler.removeCallbacks(senderRunnable);
			} catch (Exception e) {
				// wait the next round
				handler.postDelayed(senderRunnable, RECURR_SEND_MILIS);
			}
			
		}
	};
}
