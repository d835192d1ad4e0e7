package com.ixrino.email.reader.data;

import java.io.Serializable;
import java.util.Date;

/**
 * A moment in ms, stored with Java serialization (the first start of the app).
 */
public class TimeValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private long time;

	public TimeValue(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public Date getDate() {
		return new Date(time);
	}
}
