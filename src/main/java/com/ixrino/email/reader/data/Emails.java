package com.ixrino.email.reader.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list of mails: the new ones to read, or the last ones seen, saved between checks.
 */
public class Emails implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<MailEntry> mails = new ArrayList<MailEntry>();

	/** true when the list was restored from the saved last mails */
	private boolean lastMails = false;

	public void addMail(MailEntry mail) {
		mails.add(mail);
	}

	public ArrayList<MailEntry> getMails() {
		return mails;
	}

	public boolean areEmpty() {
		return mails.isEmpty();
	}

	public void setLastMailsFlag() {
		lastMails = true;
	}
}
