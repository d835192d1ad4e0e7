/*
 * Shows an editable list of original and replacement string pairs in a dialog, loaded from and
 * saved through ReaderUtils. showReplacementsDialog must run first, because it sets the header,
 * fills items, inflates the layout and builds the list, adapter and dialog that the other methods
 * use. Each row is a map with the original under line1 and the header plus the replacement (or the
 * empty marker) under line2, and saveItems reverses that encoding. Add and Remove change only the
 * in-memory items; the Done button saves them. The selected row index is shared by the click
 * listener, the Remove button and StringsAdapter.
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
import com.ixrino.email.reader.data.ReplaceStrings;
import com.ixrino.email.reader.util.ReaderUtils;
import com.ixrino.email.reader.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReplacementsDialog {

	public static final String LOG_TAG = ReplacementsDialog.class.getName();
	
	private DisplayMetrics metrics;
	private Context context;
	
	private static final String FIELD_LINE1 = "line1";
	private static final String FIELD_LINE2 = "line2";
	
	private String replacementHeader;
	private AlertDialog replacementsDialog;
	private View layout;
	private AlertDialog.Builder builder;
	
	private SimpleAdapter adapter;
	private ListView list;
	private ArrayList<Map<String, String>> items;
	
	/**
	 * Position of the highlighted row, or -1 when no row is selected.
	 */
	private int selection = -1;
	{
		// Created in the initializer so loadItems can append to it on the first
		// showReplacementsDialog call.
		items = new ArrayList<Map<String, String>>();
	}
	
	
	public ReplacementsDialog(Context context, DisplayMetrics metrics) {
		this.context = context;
		this.metrics = metrics;
	}
	
	public void showReplacementsDialog() {
		
		// Set before loadItems because createItem prefixes every line2 with it, and saveItems
		// strips this same value back off.
		replacementHeader = context.getString(R.string.text_replace_with) + " ";
		
		ReplaceStrings rs = ReaderUtils.getReplaceStrings(context);
		
		loadItems(rs);
		
		layout = LayoutInflater.from(context).inflate(R.layout.replacements, null);

		setStringsListView();
		setButtonsAndActions();

		builder = new AlertDialog.Builder(context, Utils.getDialogTheme());
		builder.setTitle(R.string.dialog_title_replacements);
		builder.setView(layout);

		// The title is set after show() because setTitleWithCount needs the dialog returned here.
		replacementsDialog = builder.show();
		setTitleWithCount(items.size());
		// Runs after inflation and setStringsListView, because it resizes the list those steps
		// created.
		adjustView();
	}
	
	private void setTitleWithCount(int count) {
		replacementsDialog.setTitle(context.getString(R.string.dialog_title_replacements) + " (" + count + ")");
	}
	
	private void setButtonsAndActions() {
		
		Button buttonAdd = (Button) layout.findViewById(R.id.buttonAdd);
		Button buttonRemove = (Button) layout.findViewById(R.id.buttonRemove);
		Button buttonDone = (Button) layout.findViewById(R.id.buttonDone);
		
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) { 
				showAddCoupleDialog();
			}
		});
		
		buttonRemove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Remove acts only when a row is selected. Resetting selection to -1 stops the
				// adapter from highlighting whichever row moves into the removed position.
				if (selection > -1) { 
					debugLog("removing idx:" + selection);
					
					deselect(list.getChildAt(selection));
					
					items.remove(selection);
					adapter.notifyDataSetChanged();
					selection = -1;
					
					setTitleWithCount(items.size());
					
				}
			}
		});
		
		buttonDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Saves before closing, so the dialog's fields are still set when saveItems reads
				// items.
				saveItems();
				replacementsDialog.cancel();
			}
		});
		
	}
	
	protected void showAddCoupleDialog() {
		
		final TextView tvOrig = new TextView(context);
		final TextView tvRepl = new TextView(context);
		
		tvOrig.setText(R.string.dialog_text_original);
		tvRepl.setText(R.string.dialog_text_replacement);
		
		final EditText etOrig = new EditText(context);
		final EditText etRepl = new EditText(context);
		
		LinearLayout lLayout = new LinearLayout(context);
		lLayout.setOrientation(LinearLayout.VERTICAL);
		lLayout.setPadding(10, 0, 10, 0);
		lLayout.addView(tvOrig);
		lLayout.addView(etOrig);
		lLayout.addView(tvRepl);
		lLayout.addView(etRepl);
		
		AlertDialog.Builder addReplacementDialog = new AlertDialog.Builder(context, Utils.getDialogTheme());
		addReplacementDialog.setTitle(R.string.dialog_title_add_couple);
		addReplacementDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Only the original is required. An empty replacement is accepted and shows as the
				// empty marker.
				if (TextUtils.isEmpty(etOrig.getText().toString())) {
					Toast.makeText(context, R.string.toast_orig_text_cannot_be_empty,
							Toast.LENGTH_LONG).show();
					return;
				}
				
				items.add(createItem(etOrig.getText().toString(),
						etRepl.getText().toString()));
				
				adapter.notifyDataSetChanged();
				
				setTitleWithCount(items.size());
			}
		});
		addReplacementDialog.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		addReplacementDialog.setView(lLayout);
		addReplacementDialog.show();
	}
	
	protected void saveItems() {

		ReplaceStrings replaceStrings = new ReplaceStrings();
		
		Iterator<Map<String, String>> it = items.iterator();
		while (it.hasNext()) {
			Map<String, String> row = it.next();
			String orig = row.get(FIELD_LINE1);
			// strip the display prefix and the "empty" marker added by createItem
			String replace = row.get(FIELD_LINE2).replaceFirst(replacementHeader, "");
			// Example: a pair loaded with replacement "  " is shown as header plus the empty text
			// by createItem, so it is saved back here as "".
			if (replace.equals(context.getString(R.string.text_empty))) {
				replace = "";
			}

			replaceStrings.addCouple(orig, replace);
		}
		
		// The toast reports whether ReaderUtils managed to persist the new set.
		if (ReaderUtils.saveReplaceStrings(context, replaceStrings)) {
			Toast.makeText(context, R.string.toast_replacements_saved, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, R.string.toast_save_failed, Toast.LENGTH_LONG).show();
		}
	}
	
	private void loadItems(ReplaceStrings replace) {

		// A null list leaves items empty, so the dialog opens with no rows.
		if (replace.getReplaceStrings() != null) {
			
			for (ReplaceStrings.StringCouple couple : replace.getReplaceStrings()) {
				items.add(createItem(couple.getOriginal(), couple.getReplacement()));
			}
		}
	}

	private HashMap<String, String> createItem(String orig, String replace) {
		
		// Whitespace-only replacements are shown as the empty text, while non-blank ones are kept
		// unchanged, including their spaces. replace must not be null, since trim() is called on
		// it.
		String replaceText = TextUtils.isEmpty(replace.trim()) ? context.getString(R.string.text_empty) : replace;
		
		HashMap<String, String> item = new HashMap<String, String>();
		item.put(FIELD_LINE1, orig);
		item.put(FIELD_LINE2, replacementHeader + replaceText);
		
		return item;
	}

	private View setStringsListView() {

		list = (ListView) layout.findViewById(R.id.replacementsListView);
		
		adapter = new StringsAdapter(context, 
				items,
				android.R.layout.simple_list_item_2,
				new String[] {FIELD_LINE1, FIELD_LINE2},
				new int[] {android.R.id.text1, android.R.id.text2});
		
		list.setAdapter(adapter);

		// The highlight is drawn by hand from selection rather than from the ListView's checked
		// state.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setClickable(true);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, 
	                View view, 
	                int position, 
	                long id) {
				
				debugLog("position clicked:" + position + " last selection:" + selection);
				
				// The previous highlight is always cleared. Clicking the row that is already
				// selected toggles it off instead of selecting it again.
				if (selection > -1) {
					deselect(list.getChildAt(selection));
				}
				
				if (selection != position) {
					
					select(view);
					selection = position;
				} else {
					selection = -1;
				}
			}
		});

		return list;
	}
	
	private void adjustView() {
		
		ViewGroup.LayoutParams params = list.getLayoutParams();
		// The list takes 30% of the screen height, for example round(1920 * 0.3) = 576 px.
		params.height = Math.round(metrics.heightPixels * 0.3f); 
		list.setLayoutParams(params);
		list.setVerticalFadingEdgeEnabled(false);
	}
	
	protected void deselect(View view) {
		if (view != null) {
			view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			
			((TextView)view.findViewById(android.R.id.text1)).setTextColor(context.getResources().getColor(android.R.color.white));
			((TextView)view.findViewById(android.R.id.text2)).setTextColor(context.getResources().getColor(android.R.color.white));

			// Triggers a redraw, where StringsAdapter.getView reapplies colors from selection.
			adapter.notifyDataSetChanged();
		} else {
			debugLog("cannot deselect, view is null!");
		}
	}

	protected void select(View view) {
		if (view != null) {
			view.setBackgroundColor(context.getResources().getColor(R.color.color_item_highlight));
			
			adapter.notifyDataSetChanged();
		} else {
			debugLog("cannot select, view is null!");
		}
	}
	
	private void debugLog(String text) {
		if (C.debugMode) {
			Log.d(LOG_TAG, text);
		}
	}
	
	private void errorLog(Exception e) {
		Log.e(LOG_TAG, e.getMessage(), e);
	}
	
	private class StringsAdapter extends SimpleAdapter {

		public StringsAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = super.getView(position, convertView, parent);
			
			((TextView)view.findViewById(android.R.id.text1)).setTextColor(context.getResources().getColor(android.R.color.white));
			((TextView)view.findViewById(android.R.id.text2)).setTextColor(context.getResources().getColor(android.R.color.white));

			view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

			// Recycled views can carry an old highlight, so each row is reset to white text on a
			// transparent background first, and only the row at selection is highlighted again.
			if (selection == position) {
				select(view);
			}

			return view;
		}
	}
}
