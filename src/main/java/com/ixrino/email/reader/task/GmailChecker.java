/*
 * Checks mail for the saved Google accounts through the Gmail Atom feed. One instance is shared. A
 * scheduled run and checkNow both enter check(), and the checking flag makes sure only one check
 * runs at a time. Each check fetches every account's feed with an OAuth token, drops mails seen
 * last time and blacklisted senders, saves everything it fetched as the new "last mails", and
 * posts the rest to the main thread. There they trigger a sound and the Talker. Progress and
 * failures are reported through SERVICE broadcasts.
 */
package com.ixrino.email.reader.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.ixrino.email.reader.C;
import com.ixrino.email.reader.R;
import com.ixrino.email.reader.activity.Settings;
import com.ixrino.email.reader.data.Emails;
import com.ixrino.email.reader.data.Hours;
import com.ixrino.email.reader.data.MailEntry;
import com.ixrino.email.reader.util.ReaderUtils;
import com.ixrino.email.reader.util.Talker;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches the inbox feed of each chosen account and hands the new mails to the Talker.
 */
public class GmailChecker implements Runnable {

	private static final String LOG_TAG = "GmailChecker";
	public static final String DEFAULT_FEED_URL = "https://mail.google.com/mail/feed/atom";
	private static final String AUTH_TOKEN_TYPE = "oauth2:https://mail.google.com/mail/feed/atom";
	/**
	 * 30 * 1000 = 30000 ms, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT_MILIS = 30 * 1000;

	private static GmailChecker instance;

	private final Context context;
	private final Handler mainHandler;
	/**
	 * Set when a check starts and cleared in check()'s finally block, so a second check is refused
	 * until the first ends, whether it succeeds or fails.
	 */
	private final AtomicBoolean checking = new AtomicBoolean(false);
	private Hours muteHours = new Hours();

	private GmailChecker(Context context) {
		// Only the application context is kept, so this shared instance does not keep the calling
		// activity alive.
		this.context = context.getApplicationContext();
		this.mainHandler = new Handler(Looper.getMainLooper());
	}

	public static synchronized GmailChecker getInstance(Context context) {
		if (instance == null) {
			instance = new GmailChecker(context);
		}
		return instance;
	}

	public void setMuteHours(Hours hours) {
		// Null becomes an empty Hours, so run() can call contains without a null check.
		muteHours = hours != null ? hours : new Hours();
	}

	public void refreshStopCheckingHours(Context context) {
		setMuteHours(ReaderUtils.getMuteHours(context));
	}

	/**
	 * Starts one check on a background thread, mute hours aside: the user asked for it.
	 * @return false while a check is running
	 */
	public boolean checkNow() {
		// compareAndSet claims the flag atomically, so two quick taps start only one thread. The
		// thread's check() clears the flag when it finishes.
		if (!checking.compareAndSet(false, true)) {
			return false;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				check();
			}
		}, LOG_TAG).start();
		return true;
	}

	/**
	 * One scheduled check on the calling thread, skipped in a muted hour.
	 */
	@Override
	public void run() {
		// The hour comes from the device clock in the local time zone, for example 23 for 23:40.
		if (muteHours.contains(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))) {
			debugLog("muted hour, no check");
			return;
		}
		// If a check is already running, this scheduled run is skipped without any broadcast.
		if (checking.compareAndSet(false, true)) {
			check();
		}
	}

	private void check() {
		sendServiceBroadcast("MAILCHECK_RUNNING", null);
		try {
			String[] accounts = ReaderUtils.getAccounts(context);
			// With no saved accounts the check ends here. The finally block still clears the flag
			// and sends MAILCHECK_FINISHED.
			if (accounts == null || accounts.length == 0) {
				sendServiceBroadcast("MAIL_CHECK_FAILED", context.getString(R.string.toast_no_account_present));
				return;
			}
			Emails lastMails = ReaderUtils.getLastMails(context);
			ArrayList<String> blacklist = ReaderUtils.getSavedBlacklist(context);
			final Emails newMails = new Emails();
			// Collects every fetched mail, including old and blacklisted ones, so the next check
			// compares against the full current inbox feed.
			Emails seenMails = new Emails();
			int blocked = 0;

			for (String account : accounts) {
				// An exception from any account's fetch ends the whole check before anything is
				// saved or announced, so mails already fetched from earlier accounts are dropped
				// too.
				for (MailEntry mail : fetchInbox(account)) {
					seenMails.addMail(mail);
					if (isAmong(lastMails, mail)) {
						continue;
					}
					if (isBlacklisted(blacklist, mail.getFromAddress())) {
						blocked++;
						continue;
					}
					newMails.addMail(mail);
				}
			}
			// The saved list replaces the previous one, so a mail counts as new only in the first
			// check that sees it.
			ReaderUtils.saveLastMails(context, seenMails);

			final int blockedCount = blocked;
			// announce runs later on the main thread. By then the finally block has already
			// cleared the flag and sent MAILCHECK_FINISHED.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					announce(newMails, blockedCount);
				}
			});
		} catch (Exception e) {
			Log.e(LOG_TAG, "mail check failed", e);
			sendServiceBroadcast("MAIL_CHECK_FAILED", e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			checking.set(false);
			sendServiceBroadcast("MAILCHECK_FINISHED", null);
		}
	}

	private void announce(Emails newMails, int blockedCount) {
		// With nothing new, both a READING_STATE broadcast and a SERVICE broadcast carry
		// MAIL_NOTHING_NEW, and no sound plays.
		if (newMails.areEmpty()) {
			Intent nothingNew = new Intent("com.ixrino.email.reader.READING_STATE");
			nothingNew.putExtra("MAIL_NOTHING_NEW", true);
			context.sendBroadcast(nothingNew);
			sendServiceBroadcast("MAIL_NOTHING_NEW", null);
			return;
		}
		String sound = Settings.getStringPref("NOTIFICATION_SOUND", C.DefValue.NOTIFICATION_SOUND, context);
		// An empty sound setting means silence. A URI for which no ringtone is found is skipped
		// without error.
		if (!TextUtils.isEmpty(sound)) {
			Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(sound));
			if (ringtone != null) {
				ringtone.play();
			}
		}
		Talker.getInstance(context).processMails(newMails, blockedCount);
	}

	private static boolean isAmong(Emails mails, MailEntry mail) {
		for (MailEntry known : mails.getMails()) {
			// Mails are matched by their feed URL only, so a mail whose link changes is treated as
			// new.
			if (known.getMailUrl().equals(mail.getMailUrl())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isBlacklisted(List<String> blacklist, String address) {
		if (blacklist != null && address != null) {
			for (String blocked : blacklist) {
				if (blocked.trim().equalsIgnoreCase(address)) {
					return true;
				}
			}
		}
		return false;
	}

	private List<MailEntry> fetchInbox(String account) throws Exception {
		// The final true asks AccountManager to notify the user when the token needs their action.
		// A null token is then turned into an IOException for this account.
		String token = AccountManager.get(context).blockingGetAuthToken(
				new Account(account, "com.google"), AUTH_TOKEN_TYPE, true);
		if (token == null) {
			throw new IOException("No access to " + account);
		}
		String feedUrl = Settings.getStringPref("GMAIL_FEED_URL", DEFAULT_FEED_URL, context);
		HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILIS);
			connection.setReadTimeout(TIMEOUT_MILIS);
			connection.setRequestProperty("Authorization", "Bearer " + token);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// After a 401 the cached token is dropped, so the next check requests a fresh one.
				// This check still fails for the account.
				if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
					AccountManager.get(context).invalidateAuthToken("com.google", token);
				}
				throw new IOException("HTTP " + status + " for " + account);
			}
			return parseFeed(account, connection.getInputStream());
		} finally {
			// The connection is released on every path, whether the response was parsed or an
			// exception was thrown.
			connection.disconnect();
		}
	}

	/**
	 * Reads the entries of an Atom 0.3 inbox feed.
	 */
	private static List<MailEntry> parseFeed(String account, InputStream in) throws Exception {
		List<MailEntry> mails = new ArrayList<MailEntry>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		// These hold the fields of the entry being read. They are reset at each entry's start, so
		// no value carries over to the next mail.
		String title = null, summary = null, link = null, date = null, name = null, email = null;
		boolean inEntry = false;

		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String tag = parser.getName();
			if (event == XmlPullParser.START_TAG) {
				if ("entry".equals(tag)) {
					inEntry = true;
					title = summary = link = date = name = email = null;
				} else if (!inEntry) {
					continue;
				} else if ("link".equals(tag)) {
					// Only the href attribute is used. If an entry has several links, the last one
					// wins.
					link = parser.getAttributeValue(null, "href");
				} else if ("title".equals(tag)) {
					title = parser.nextText();
				} else if ("summary".equals(tag)) {
					summary = parser.nextText();
				} else if ("issued".equals(tag) || ("modified".equals(tag) && date == null)) {
					date = parser.nextText();
				} else if ("name".equals(tag)) {
					name = parser.nextText();
				} else if ("email".equals(tag)) {
					email = parser.nextText();
				}
			} else if (event == XmlPullParser.END_TAG && "entry".equals(tag)) {
				inEntry = false;
				// A missing title or summary becomes "". A missing name is handled by MailEntry,
				// which then uses the address.
				mails.add(new MailEntry(account, name, email, title != null ? title : "",
						summary != null ? summary : "", parseDate(date), link));
			}
		}
		in.close();
		return mails;
	}

	private static long parseDate(String date) throws ParseException {
		if (TextUtils.isEmpty(date)) {
			// An entry without a date is stamped with the time of the check.
			return System.currentTimeMillis();
		}
		// The pattern stops at the seconds, and DateFormat.parse(String) ignores the rest, so
		// "2020-05-01T10:00:00Z" parses as 10:00 UTC.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(date).getTime();
	}

	private void sendServiceBroadcast(String extra, String value) {
		Intent intent = new Intent("com.ixrino.email.reader.SERVICE");
		// Restricting the broadcast to this app's package means only its own receivers get it.
		intent.setPackage(context.getPackageName());
		if (value != null) {
			intent.putExtra(extra, value);
		} else {
			// Without a value the extra is a boolean flag. With one it is a string, for example
			// MAIL_CHECK_FAILED set to the error message.
			intent.putExtra(extra, true);
		}
		context.sendBroadcast(intent);
	}

	private void debugLog(String message) {
		// Logs only in debug mode.
		if (C.debugMode) {
			Log.d(LOG_TAG, message);
		}
	}
}
