/*
 * Lets the user correct one competitor's result in a serie through an Android dialog, either by
 * moving them to another rank or by giving them a status code, with a typed score for RDG. The
 * doAdjust entry points either open the adjust dialog directly for a given serie or first pick a
 * serie through dialogSelectSerie, which stores serieId before calling dialogAdjust. The fields
 * serieId, adapter and okPushed carry state from the entry points into the dialog callbacks. After
 * an adjustment is saved, dismissing the dialog refreshes the caller's pager adapter and shows a
 * toast. The activity lifecycle separately connects a GoogleApiClient for app indexing between
 * onStart and onStop.
 */
package com.alvaza.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.alvaza.R;
import com.alvaza.db.ScoreDataSource;
import com.alvaza.model.CompetitorPosition;
import com.alvaza.model.ScoreStatus;
import com.alvaza.model.ScoreStatusList;

import java.util.ArrayList;
import java.util.List;

public final class AdjustAction extends Activity {

	/**
	 * Set by the OK button and read by the dismiss listener, so cancelling or pressing back
	 * neither refreshes the pager nor shows the toast; it is cleared again when an RDG score is
	 * rejected.
	 */
	boolean okPushed = false;
	/**
	 * Stays null when the one-argument doAdjust is used, and every refresh and the toast are
	 * skipped then.
	 */
	PagerAdapter adapter;
	/**
	 * Zero means no serie is chosen, and dialogAdjust returns at once in that case.
	 */
	int serieId;

	/*
	 * Lets the user pick a serie, then opens the adjust dialog
	 */
	public void doAdjust(final Activity activity) {

		dialogSelectSerie(activity);

	}

	/**
	 * Any serieId of zero or below falls back to the serie picker, so callers may pass 0 when they
	 * have no serie.
	 */
	public void doAdjust(final Activity activity, PagerAdapter adapter,
			int serieId) {

		this.adapter = adapter;
		if (serieId > 0) {
			this.serieId = serieId;
			dialogAdjust(activity);
		} else {
			dialogSelectSerie(activity);

		}
	}

	/**
	 * The three spinners are filled from the data source, and the radio group and status spinner
	 * switch which rows are visible; the OK handler reads whatever the rows hold at that moment.
	 */
	private void dialogAdjust(final Activity activity) {

		if (serieId == 0) {
			Log.d(getClass().getSimpleName(), "Serie id is 0. Returning");
			return;
		}

		Log.d(getClass().getSimpleName(), "Serie id is " + serieId);

		final ScoreDataSource scoredata = ScoreDataSource
				.getInstance(activity);
		scoredata.updateSerieScores();		// Only ranked rows are listed, so the ranks are brought up to date first

		final Dialog dialog = new Dialog(activity);
		dialog.setTitle(activity.getResources().getString(R.string.dialog_adjust) + " "
				+ scoredata.getSerieName("" + serieId));
		dialog.setContentView(R.layout.rank_adjust);
		dialog.setCancelable(true);

		final boolean adjustOne[] = { false };

		final Spinner competitorSpinner = (Spinner) dialog
				.findViewById(R.id.competitor);
		// Spinner positions equal indexes into cp, which the listeners and the OK handler rely on
		// to find the chosen competitor.
		final CompetitorPosition[] cp = scoredata
				.getSeriePositionsByCategory("" + serieId);
		Log.d(getClass().getSimpleName(), "Number of cp is " + cp.length);

		List<String> spinnerArray = new ArrayList<String>();
		for (int i = 0; i < cp.length; i++) {
			spinnerArray.add(cp[i].getCid() + " - " + cp[i].getName());

		}
		ArrayAdapter<String> cidAdapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, spinnerArray);
		cidAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		competitorSpinner.setAdapter(cidAdapter);

		final RadioGroup statusGroup = (RadioGroup) dialog
				.findViewById(R.id.status_group);

		// The rank spinner's backing list is cleared and refilled in place each time a competitor
		// is picked, so the adapter has to be told about it.
		final List<String> oneElementsList = new ArrayList<String>();
		final ArrayAdapter<String> adapterRR = new ArrayAdapter<String>(
				activity, android.R.layout.simple_spinner_item,
				oneElementsList);
		adapterRR
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner rankSpinner = (Spinner) dialog.findViewById(R.id.rank);
		rankSpinner.setAdapter(adapterRR);

		List<String> statusArray = ScoreStatusList.getShownScoreCodes();
		ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, statusArray);
		statusAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner statusSpinner = (Spinner) dialog.findViewById(R.id.status);
		statusSpinner.setAdapter(statusAdapter);

		final EditText scoreNumber = (EditText) dialog.findViewById(R.id.score);
		final Switch adjustSubsequent = (Switch) dialog.findViewById(R.id.subsequent);

		final LinearLayout rankLayout = (LinearLayout) dialog
				.findViewById(R.id.rank_line);
		final LinearLayout statusLayout = (LinearLayout) dialog
				.findViewById(R.id.status_line);
		final LinearLayout scoreLayout = (LinearLayout) dialog
				.findViewById(R.id.score_line);
		final LinearLayout subsequentLayout = (LinearLayout) dialog
				.findViewById(R.id.subsequent_line);

		Button buttonCancel = (Button) dialog.findViewById(R.id.cancel);
		Button buttonOK = (Button) dialog.findViewById(R.id.ok);

		/*
		 * Initialisations
		 */
		competitorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String value = competitorSpinner.getSelectedItem().toString();

				// Fill the rank list with the ranks of the selected competitor's category
				String category = cp[position].getCategory();
				oneElementsList.clear();
				// selPos is the 0-based index of this competitor's rank in the list.
				int selPos = 0;
				boolean alreadyAdded = false;
				// Example: categories A, A, B with ranks 1, 2, 1 and the second entry chosen give
				// the list "1", "2" and selPos 1; unranked rows (rank 0) are left out.
				for (int i = 0; i < cp.length; i++) {
					if (cp[i].getCategory().equalsIgnoreCase(category)) {
						if (cp[i].getRank() > 0) {
							oneElementsList.add("" + cp[i].getRank());
							if (cp[i].getCid().equalsIgnoreCase(
									cp[position].getCid()))
								selPos = oneElementsList.size() - 1;
							alreadyAdded = true;
						}
					}
				}
				// When no one in the category is ranked the list gets a single "1", so the rank
				// spinner never ends up empty.
				if (!alreadyAdded)
					oneElementsList.add("" + 1);

				adapterRR.setNotifyOnChange(true);
				// The list was changed directly and not through the adapter, so this call is what
				// redraws the spinner.
				adapterRR.notifyDataSetChanged();
				// Preselects the competitor's current rank, so OK without other changes keeps the
				// same rank.
				rankSpinner.setSelection(selPos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		rankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String rank = rankSpinner.getSelectedItem().toString();

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String status = statusSpinner.getSelectedItem().toString();
				// valueOf throws on any text that is not a ScoreStatus constant name, so the shown
				// score codes must match those names exactly.
				ScoreStatus s = ScoreStatus.valueOf(status);
				// Maximum scores hide the rank row and show the subsequent row again; the score
				// row is shown for custom scores only.
				if (s.doMaxScore()) {
					rankLayout.setVisibility(View.GONE);
					subsequentLayout.setVisibility(View.VISIBLE);
				} else {
					subsequentLayout.setVisibility(View.GONE);
				}
				// Runs after the maximum-score check, so a custom-score status hides the
				// subsequent row even when it also counts as a maximum score.
				if (s.isCustomScore()) {
					scoreLayout.setVisibility(View.VISIBLE);
					rankLayout.setVisibility(View.GONE);
					subsequentLayout.setVisibility(View.GONE);
				} else {
					scoreLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		statusGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						RadioButton checkedRadioButton = (RadioButton) group
								.findViewById(checkedId);

						// A cleared group reports -1, and no row is changed then.
						if (checkedRadioButton != null && checkedId > -1) {
							switch (checkedId) {
							// Rank mode hides both the status and score rows and offers the
							// subsequent switch.
							case R.id.radio_rank:
								rankLayout.setVisibility(View.VISIBLE);
								statusLayout.setVisibility(View.GONE);
								scoreLayout.setVisibility(View.GONE);
								subsequentLayout.setVisibility(View.VISIBLE);
								break;
							// Only the rank and status rows are switched here; the score and
							// subsequent rows are left to the status spinner listener.
							case R.id.radio_status:
								rankLayout.setVisibility(View.GONE);
								statusLayout.setVisibility(View.VISIBLE);
								break;
							}
						}

					}

				});

		/*
		 * Score number
		 */
		scoreNumber.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// Any layout change of the score field refreshes the caller's pager adapter, if
				// one was given.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
		});
		scoreNumber.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

			@Override
			public void onViewDetachedFromWindow(View v) {
				// Attaching and detaching the score field refreshes the pager adapter as well.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}

			@Override
			public void onViewAttachedToWindow(View v) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
		});

		/*
		 * 
		 * Buttons
		 */
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (cp.length == 0) { dialog.dismiss(); return; }		// No competitor to adjust
				okPushed = true;

				// The stored id is what the data source receives, while cid is only the number
				// shown in the spinner.
				String id = "" + cp[competitorSpinner.getSelectedItemPosition()].getId();
				String cid = cp[competitorSpinner.getSelectedItemPosition()].getCid();
				String rank = rankSpinner.getSelectedItem().toString();
				// The competitor's rank before the change is passed alongside the newly chosen
				// rank.
				int orgRank = cp[competitorSpinner.getSelectedItemPosition()].getRank();
				boolean subSeq = adjustSubsequent.isChecked();
				String category = cp[competitorSpinner.getSelectedItemPosition()].getCategory();

				// Status stays "OK" whenever the status radio button is not the checked one.
				String status = "OK";
				if (statusGroup.getCheckedRadioButtonId() == R.id.radio_status) {
					status = statusSpinner.getSelectedItem().toString();
				}

				// Only RDG takes the typed score; a blank or non-numeric entry becomes 0, nothing
				// is saved and the dialog stays open.
				if (status.equalsIgnoreCase("RDG")) {
					float score;
					try {
						score = Float.valueOf(scoreNumber.getText()
								.toString());
					} catch (NumberFormatException e) {
						score = 0;
					}
					// Example: "abc" or "-2" gives a score of 0 or below, so the method returns
					// here before anything is saved.
					if (score <= 0) { okPushed = false; return; }
					scoredata.setScoreStatusAdjusted("" + serieId, id,
								score, status, category);

				} else {
					// Every status except RDG, including "OK", goes through the rank path together
					// with the subsequent switch.
					scoredata.setRankStatusAdjusted("" + serieId, id,
							orgRank, rank, status, category, subSeq);

				}
				// Set here but not read by any code in this class.
				adjustOne[0] = true;

				// Dismissing runs the dismiss listener below, which does the refresh.
				dialog.dismiss();
			}
		});

		/*
		 * 
		 * On exit dialog
		 */
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				// Only a successful OK reaches the refresh; Cancel and back leave okPushed false.
				if (okPushed) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						Toast.makeText(activity.getApplicationContext(),
								activity.getApplicationContext().getResources().getString(R.string.info_toast_adjust_status0),
								Toast.LENGTH_LONG).show();
					}
				}

			}
		});
		dialog.show();

	}

	/**
	 * Asks the user for a serie name, turns it into serieId and then opens the adjust dialog.
	 */
	private void dialogSelectSerie(final Activity activity) {

		final ScoreDataSource scoredata = ScoreDataSource
				.getInstance(activity);

		
		// Returns names, not ids; an id is looked up later from the chosen name.
		String serieNames[] =  scoredata.getSerieNames(false, false);

		// If only one serie, one is chosen automatically
		if (serieNames.length == 1) {
			// A single serie skips the picker entirely.
			this.serieId = scoredata.getSerieId(serieNames[0]);
			dialogAdjust(activity);
		} else {

			final ArrayList <String>nameList = new ArrayList<String>();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			List<String> spinnerArray = new ArrayList<String>();
			// Blank and null names are dropped, so list positions need not match serieNames;
			// selection therefore goes by name.
			if (serieNames != null) {
				for (int i = 0; i < serieNames.length; i++) {
					String serieName = serieNames[i];
					if (serieName != null && !serieName.isEmpty())
						spinnerArray.add(serieNames[i]);
				}
			}
			final CharSequence []series = spinnerArray.toArray(new CharSequence[spinnerArray.size()]);
			builder.setTitle(activity.getResources().getString(R.string.dialog_select))
			.setSingleChoiceItems(series, -1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the latest tap is kept, so nameList holds at most one name.
							if (!nameList.isEmpty()) nameList.clear();
							nameList.add(series[which].toString());
						}
					})
			.setPositiveButton(activity.getResources().getString(R.string.button_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Pressing OK without tapping a serie just closes the picker.
							if (!nameList.isEmpty()) {
								String name = nameList.get(nameList.size()-1);
								Log.d(AdjustAction.class.getSimpleName(), "" + name);
								serieId = scoredata.getSerieId(name);
								dialogAdjust(activity);
							}
						}
					}).setNegativeButton(activity.getResources().getString(R.string.button_cancel),
					new DialogInterface.OnClickListener() {


						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			builder.create();
			builder.show();
		}


	}
	
	/**
	 * Created in onCreate and used by onStart and onStop, so those depend on onCreate having run.
	 */
	private GoogleApiClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	@Override
	public void onStart() {
		super.onStart();
		client.connect();
		// Started here and ended in onStop with an action built from the same values.
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"AdjustAction Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.alvaza.ui/http/host/path")
				);
		AppIndex.AppIndexApi.start(client, viewAction);
	}

	@Override
	public void onStop() {
		super.onStop();

		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"AdjustAction Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.alvaza.ui/http/host/path")
				);
		// The indexing session is ended while the client is still connected, and disconnect comes
		// last.
		AppIndex.AppIndexApi.end(client, viewAction);
		client.disconnect();
	}
}
