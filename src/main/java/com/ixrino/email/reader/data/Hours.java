/*
 * Holds the muted hours as a list of Hour objects. addHour appends without checking for
 * duplicates, and contains scans the whole list, so an hour added twice is still reported as
 * present.
 */
package com.ixrino.email.reader.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The muted hours of the day (0 to 23); no mail is checked on schedule during them.
 */
public class Hours implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<Hour> hours = new ArrayList<Hour>();

	public void addHour(int hourOfDay) {
		hours.add(new Hour(hourOfDay));
	}

	public ArrayList<Hour> getHours() {
		return hours;
	}

	/**
	 * Linear search. It returns true as soon as any stored hour equals hourOfDay, for example 22
	 * while 22 is muted.
	 */
	public boolean contains(int hourOfDay) {
		for (Hour hour : hours) {
			if (hour.getHourOfDay() == hourOfDay) {
				return true;
			}
		}
		return false;
	}

	public static class Hour implements Serializable {

		private static final long serialVersionUID = 1L;

		private int hourOfDay;

		public Hour(int hourOfDay) {
			this.hourOfDay = hourOfDay;
		}

		public int getHourOfDay() {
			return hourOfDay;
		}
	}
}
