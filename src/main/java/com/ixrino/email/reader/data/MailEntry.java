/*
 * One mail taken from an inbox feed, with its sender, subject, summary, date and account.
 * getReadingText builds the sentence that is spoken for it, using the spoken-parts flags it is
 * given and stored preferences for the address, the summary length and the connecting words.
 */
package com.ixrino.email.reader.data;

import android.content.Context;
import android.text.TextUtils;

import com.ixrino.email.reader.C;
import com.ixrino.email.reader.R;
import com.ixrino.email.reader.activity.Settings;
import com.ixrino.email.reader.util.Utils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One entry of an inbox feed. The mail's URL is its identity.
 */
public class MailEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String account;
	private String fromName;
	private String fromAddress;
	private String subject;
	private String summary;
	private long date;
	private String mailUrl;

	public MailEntry(String account, String fromName, String fromAddress, String subject, String summary,
			long date, String mailUrl) {
		this.account = account;
		// An empty or null sender name is replaced by the address, so the spoken sender is never
		// blank when an address exists.
		this.fromName = TextUtils.isEmpty(fromName) ? fromAddress : fromName;
		this.fromAddress = fromAddress;
		this.subject = subject;
		this.summary = summary;
		this.date = date;
		this.mailUrl = mailUrl;
	}

	public String getAccount() {
		return account;
	}

	public String getFromName() {
		return fromName;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public String getSubject() {
		return subject;
	}

	public String getSummary() {
		return summary;
	}

	public String getMailUrl() {
		return mailUrl;
	}

	/** the account's part before '@' */
	public String getShortAccountString() {
		int at = account.indexOf('@');
		return at > -1 ? account.substring(0, at) : account;
	}

	/**
	 * The spoken text of this mail: each part that is switched on ends in ". ". The connecting
	 * words are spoken only in a supported language.
	 */
	public String getReadingText(String appLang, Context ctx, boolean readDate, boolean readSender,
			boolean readSummary, boolean readSubject) {
		boolean langSupported = Utils.isLanguageSupported(appLang);
		StringBuilder sb = new StringBuilder();

		if (readSender) {
			String sender = fromName;
			if (Settings.getBooleanPref("READ_ADDRESS", C.DefValue.READ_ADDRESS_DEFAULT, ctx)) {
				sender += " " + fromAddress;
			}
			sb.append(word(langSupported, "READING_SENDER_PREPOSITION", R.string.reading_sender_preposition, ctx))
				.append(sender).append(". ");
		}
		if (readDate) {
			sb.append(word(langSupported, "READING_DATE_PREPOSITION", R.string.reading_date_preposition, ctx))
				.append(Utils.getDateText(date, ctx)).append(" ")
				.append(word(langSupported, "READING_TIME_PREPOSITION", R.string.reading_time_preposition, ctx))
				.append(Utils.getTimeText(date, ctx)).append(". ");
		}
		if (readSubject) {
			sb.append(word(langSupported, "READING_SUBJECT", R.string.reading_subject, ctx))
				.append(subject).append(". ");
		}
		if (readSummary) {
			String text = summary;
			if (Settings.getBooleanPref("READ_SHORT_SUMMARY", C.DefValue.READ_SHORT_SUMMARY, ctx)) {
				int wordCount = Settings.getIntPref("SUMMARY_WORD_COUNT", C.DefValue.SUMMARY_WORD_COUNT_DEFAULT, ctx);
				String[] words = summary.trim().split("\\s+");
				// Example: with a word count of 3, "  one two three four " is split into four
				// words, so "one two three" is spoken. A summary at or under the limit is spoken
				// as stored, without trimming.
				if (words.length > wordCount) {
					text = TextUtils.join(" ", Arrays.copyOf(words, wordCount));
				}
			}
			sb.append(text).append(". ");
		}
		return sb.toString();
	}

	private static String word(boolean langSupported, String prefKey, int defaultId, Context ctx) {
		// The stored word falls back to the resource text and always ends in a space. In an
		// unsupported language it is empty, so only the values are spoken.
		return langSupported ? Settings.getStringPref(prefKey, defaultId, ctx) + " " : "";
	}
}
