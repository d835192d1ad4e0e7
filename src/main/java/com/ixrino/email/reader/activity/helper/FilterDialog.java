/*
 * Edits a list of address strings in a dialog: it loads the saved list through ReaderUtils, shows
 * it in a list, lets the user add and remove entries, and writes the whole list back when Done is
 * pressed. Entries live in items as one-key maps feeding a SimpleAdapter subclass, and selection
 * holds the position of the highlighted row, or -1 for none. The click listener, the remove button
 * and the adapter's getView all read or reset selection, so the highlight survives redraws.
 * showfilterDialog must run first, since it creates the layout, list, adapter and dialog that the
 * other methods use.
 */
package com.ixrino.email.reader.activity.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrino.email.reader.C;
import com.ixrino.email.reader.R;
import com.ixrino.email.reader.util.ReaderUtils;
import com.ixrino.email.reader.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterDialog {

	public static final String LOG_TAG = "com.ixrino.email.reader.activity.helper.ReplacementsDialog";
	/**
	 * The only key in each item map; its value is the text shown in android.R.id.text1.
	 */
	private static final String FIELD_LINE1 = "line1";
	
	private AlertDialog.Builder builder;
	private AlertDialog filterDialog;
	private View filterLayout;
	private Context context;
	private DisplayMetrics metrics;
	private ListView list;
	private SimpleAdapter adapter;
	private ArrayList<Map<String, String>> items;
	/**
	 * Adapter position of the highlighted row, or -1 when none is chosen.
	 */
	private int selection = -1;
	
	
	public FilterDialog(Context context, DisplayMetrics metrics) {
		this.context = context;
		this.items = new ArrayList<Map<String, String>>();
		this.metrics = metrics;
	}
	
	public void showfilterDialog() {
		ArrayList<String> savedList = ReaderUtils.getSavedBlacklist(context);
		loadItems(savedList);

		LayoutInflater li = LayoutInflater.from(context);
		filterLayout = li.inflate(R.layout.filter, null);

		setStringsListView();

		setButtonsAndActions();
		
		builder = new AlertDialog.Builder(context, Utils.getDialogTheme());
		builder.setTitle(R.string.dialog_title_blacklist);
		builder.setView(filterLayout);

		// The returned dialog is kept so the title count can be updated and Done can close it.
		filterDialog = builder.show();
		
		// filterDialog exists only after builder.show()
		setTitleWithCount(savedList != null ? savedList.size() : 0);

		// Sizes the list to 30% of screen height after showing: on a 1920-pixel-high screen,
		// round(1920 × 0.3) = 576 pixels.
		adjustView();
	}

	private void loadItems(ArrayList<String> stringList) {
		if (stringList != null && !stringList.isEmpty()) {
			for (String string : stringList) {
				items.add(createItem(string));
			}
		}
	}
	
	private HashMap<String, String> createItem(String item) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		// An empty or null entry is shown as the text_empty string, and saveItems then stores that
		// text.
		hashMap.put(FIELD_LINE1, TextUtils.isEmpty(item) ? context.getString(R.string.text_empty) : item);
		return hashMap;
	}
	
	private void setButtonsAndActions() {
		Button addButton = (Button) filterLayout.findViewById(R.id.buttonAdd);
		Button removeButton = (Button) filterLayout.findViewById(R.id.buttonRemove);
		Button doneButton = (Button) filterLayout.findViewById(R.id.buttonDone);
		
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddAddressDialog();
			}
		});
		
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing when no row is selected; after a removal the selection returns to
				// -1 and the title count is redrawn.
				if (selection > -1) {
					debugLog("removing idx:"+selection);
					deselect(list.getChildAt(selection));
					items.remove(selection);
					adapter.notifyDataSetChanged();
					selection = -1;
					setTitleWithCount(items.size());
				}
			}
		});
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving comes before closing; closing the dialog any other way leaves the saved
				// list unchanged.
				saveItems();
				filterDialog.cancel();
			}
		});
	}
	
	protected void showAddAddressDialog() {

		TextView tvAddress = new TextView(context);
		tvAddress.setText(R.string.dialog_text_address);

		final EditText addressEdit = new EditText(context);

		LinearLayout linLayout = new LinearLayout(context);
		// Padding is in raw pixels.
		linLayout.setOrientation(LinearLayout.VERTICAL);
		linLayout.setPadding(10, 0, 10, 0);
		linLayout.addView(tvAddress);
		linLayout.addView(addressEdit);

		new AlertDialog.Builder(context, Utils.getDialogTheme()) //
			.setTitle(R.string.dialog_title_add_address) //
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Only an empty field is refused, with a toast; any other text, including one
					// already listed, is appended as typed.
					if (TextUtils.isEmpty(addressEdit.getText().toString())) {

						Toast.makeText(context, R.string.toast_address_cannot_be_empty, Toast.LENGTH_LONG).show();

					} else {

						items.add(createItem(addressEdit.getText().toString()));
						adapter.notifyDataSetChanged();
						setTitleWithCount(items.size());
					}
				}
			}) //
			.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}) //
			.setView(linLayout) //
			.show();
	}

	/**
	 * Collects each item's shown text in list order and hands the full list to
	 * ReaderUtils.saveBlacklist, whose boolean result picks the toast.
	 */
	protected void saveItems() {

		ArrayList<String> stringList = new ArrayList<String>();
		
		for (Map<String, String> mapItem : items) {
			stringList.add(mapItem.get(FIELD_LINE1));
		}
		
		if (ReaderUtils.saveBlacklist(stringList, context)) {
			debugLog("saved blacklist, items count:" + stringList.size());
			Toast.makeText(context, R.string.toast_blacklist_saved, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, R.string.toast_save_failed, Toast.LENGTH_LONG).show();
		}
	}
	
	private View setStringsListView() {
		list = (ListView) filterLayout.findViewById(R.id.filterListView);
		adapter = new StringsAdapter(context, items, //
				android.R.layout.simple_list_item_1, new String[] { FIELD_LINE1 }, //
				new int[] { android.R.id.text1, android.R.id.text2 });
		list.setAdapter(adapter);
		// The highlight is drawn by hand through selection, select and deselect.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setClickable(true);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int newIdx, long id) {

				debugLog("position clicked:"+newIdx+" last selection:"+selection);
				
				// Clicking the selected row again clears the selection, while clicking another row
				// moves the highlight: with selection 2, a click on 2 gives -1, and a click on 4
				// highlights row 4 and sets selection to 4.
				if (selection > -1) {
					deselect(list.getChildAt(selection));
				}
				if (selection != newIdx) {
					select(view);
					selection = newIdx;
					
				} else {
					selection = -1;
				}
			}
		});
		return list;
	}
	
	private void adjustView() {
		ViewGroup.LayoutParams params = list.getLayoutParams();
		params.height = Math.round(metrics.heightPixels * 0.3F);
		list.setLayoutParams(params);
		list.setVerticalFadingEdgeEnabled(false);
	}

	private void setTitleWithCount(int savedCount) {
		// With three entries the title reads the dialog_title_blacklist text followed by " (3)".
		filterDialog.setTitle(context.getString(R.string.dialog_title_blacklist)+" ("+savedCount+")");
	}

	/**
	 * Resets a row to a transparent background and white text, the same defaults getView applies;
	 * a null view is only logged.
	 */
	protected void deselect(View view) {
		if (view != null) {
			view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			TextView txt = (TextView) view.findViewById(android.R.id.text1);
			txt.setTextColor(context.getResources().getColor(android.R.color.white));
			adapter.notifyDataSetChanged();
		} else {
			debugLog("cannot deselect, view is null!");
		}
	}

	protected void select(View view) {
		if (view != null) {
			view.setBackgroundColor(context.getResources().getColor(R.color.color_item_highlight));
			// notifyDataSetChanged makes the list rebind its rows, and getView then reapplies the
			// highlight from selection.
			adapter.notifyDataSetChanged();
		} else {
			debugLog("cannot select, view is null!");
		}
	}

	private class StringsAdapter extends SimpleAdapter {

		public StringsAdapter(Context context, List<? extends Map<String, ?>> data, //
				int resource, String[] from, int[] to) {

			super(context, data, resource, from, to);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = super.getView(position, convertView, parent);

			TextView textView = (TextView) view.findViewById(android.R.id.text1);

			// Recycled views may still carry an earlier highlight, so colours are reset on every
			// bind before the selected position is highlighted again.
			textView.setTextColor(context.getResources().getColor(android.R.color.white));
			view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

			if (selection == position) {
				select(view);
			}

			return view;
		}
	}
	
	private void errorLog(Exception e) {
		Log.e(LOG_TAG, e.getMessage(), e);
	}
	
	private void debugLog(String aMessage) {
		// Logs only when C.debugMode is true.
		if (C.debugMode) {
			Log.d(LOG_TAG, aMessage);
		}
	}
}
