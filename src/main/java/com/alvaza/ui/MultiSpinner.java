/*
 * Shows a list of names as a spinner whose tap opens a multi-choice dialog instead of a dropdown.
 * setItems must run first, because it sizes the flags that setSelected and the dialog index by
 * position. Each tick writes straight into those flags. When the dialog closes, the shown text is
 * rebuilt and the listener receives the flags.
 */
package com.alvaza.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner whose dialog lets the user tick several items. The selected item is the ticked names
 * joined by ", ", or "" when none is ticked.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnDismissListener {

	private List<String> items = new ArrayList<String>();
	/**
	 * One flag for each item, at the same index as in items; empty until setItems runs.
	 */
	private boolean[] selected = new boolean[0];
	private String allText = "";
	private MultiSpinnerListener listener;

	public interface MultiSpinnerListener {
		public void onItemsSelected(boolean[] selected);
	}

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * allText is shown while nothing is ticked.
	 */
	public void setItems(List<String> items, String allText, MultiSpinnerListener listener) {
		this.items = items;
		this.allText = allText;
		this.listener = listener;
		// New flags start unticked, so any earlier choice is dropped.
		selected = new boolean[items.size()];
		showSelection();
	}

	/**
	 * Ticks the items with the given names and nothing else.
	 */
	public void setSelected(List<String> names) {
		// Names not found in items are ignored; an empty names list unticks every item.
		for (int i = 0; i < items.size(); i++) {
			selected[i] = names.contains(items.get(i));
		}
		showSelection();
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// The dialog opens with the current flags already ticked.
		builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setOnDismissListener(this);
		builder.show();
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		selected[which] = isChecked;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs whenever the dialog closes, by OK or by cancel, so ticks made before a cancel are
		// kept and still reported.
		showSelection();
		if (listener != null) {
			// The listener receives the spinner's own array, not a copy.
			listener.onItemsSelected(selected);
		}
	}

	@Override
	public Object getSelectedItem() {
		// Example: items Junior, Senior, Master with flags true, false, true give "Junior,
		// Master".
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			if (selected[i]) {
				if (names.length() > 0) {
					names.append(", ");
				}
				names.append(items.get(i));
			}
		}
		return names.toString();
	}

	private void showSelection() {
		String text = String.valueOf(getSelectedItem());
		// The spinner gets a one-row adapter holding the joined names or allText, so it always
		// shows a single line.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
				new String[] { text.isEmpty() ? allText : text });
		setAdapter(adapter);
	}
}
