/*
 * Provides in-app purchase values: a key string rebuilt from an int table, a request code, a
 * product id, and a developer payload tied to the device's first Google account. getPayload and
 * verifyDeveloperPayload both call getPrimaryAccount, so a purchase verifies only when its payload
 * equals that account name at check time.
 */
package com.ixrino.email.reader.activity.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.ixrino.inapp.Purchase;

public class InAppHelper {

	private int[] intkeymagic;
	private Context context;
	public static final int RC_REQUEST = 10001;

	public static final String SKU_PREMIUM = "premium";


	{
		// placeholder key, each value is a character code multiplied by 11
		intkeymagic = new int[] {
				979, 869, 935, 902, 1045, 880, 935, 726, 836, 803,
				737, 1045, 825, 759, 979
		};
	}
	public InAppHelper(Context context) {
		this.context = context;
	}
	/**
	 * Each entry is integer-divided by 11, cast to a char and appended in table order.
	 */
	public String getPublic64Key() {
		String key = "";
		for (int i = 0; i < intkeymagic.length; i++) {
			key += (char) (intkeymagic[i] / 11);
		}
		return key;
	}

	public boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return payload != null && payload.equals(getPrimaryAccount());
	}

	public String getPayload() {
		return getPrimaryAccount();
	}

	/**
	 * Returns the name of the first account of type "com.google", or null when there is none, in
	 * which case verification returns false.
	 */
	private String getPrimaryAccount() {
		AccountManager manager = AccountManager.get(context);
		Account[] accounts = manager.getAccounts();
		Account account;
		for (Account acc : accounts) {
			if (acc.type.equals("com.google")) {
				account = acc;
				return account.name;
			}
		}
		return null;
	}
}
