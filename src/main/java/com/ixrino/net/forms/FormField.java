package com.ixrino.net.forms;

/**
 * One field of a web form: its id and the value sent for it.
 */
public class FormField {

	private String id;
	private String statData;

	public FormField(String id) {
		this.id = id;
	}

	public FormField(String id, String statData) {
		this.id = id;
		this.statData = statData;
	}

	public String getId() {
		return id;
	}

	public String getStatData() {
		return statData;
	}

	public void setStatData(String statData) {
		this.statData = statData;
	}
}
