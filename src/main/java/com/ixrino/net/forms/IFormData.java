package com.ixrino.net.forms;

import android.content.Context;

import java.util.List;

/**
 * The data of one web form and where it is posted.
 */
public interface IFormData {

	List<FormField> getFormData();

	void setContext(Context context);

	String getFormUrl();
}
