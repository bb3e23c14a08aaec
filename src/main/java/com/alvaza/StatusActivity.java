package com.alvaza;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.alvaza.db.ScoreDataSource;
import com.alvaza.model.CompetitorPositionGroup;
import com.alvaza.ui.AdjustAction;

import org.apache.commons.lang3.ArrayUtils;

import java.util.Arrays;
import java.util.List;

public class StatusActivity extends FragmentActivity {
	/**
	 * Set once an adjustment has run from the menu; nothing in this class reads it back.
	 */
	private boolean adjusted = false;

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which
	 * will keep every loaded fragment in memory. If this becomes too memory
	 * intensive, it may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;
	private ScoreDataSource scoredata;
	private String[] serieName;
	private GoogleApiClient client;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.status_view);

		scoredata = ScoreDataSource.getInstance(this);
		
		SharedPreferences defaultsetting = PreferenceManager.getDefaultSharedPreferences(this);
		// Only active series are listed unless the overall setting is on; then the call with true,
		// true also adds the overall entry.
		serieName = scoredata.getSerieNames(true,false);
		if (defaultsetting.getBoolean("isOverallEnabled", false)) {
			serieName = scoredata.getSerieNames(true,true);
		}
		
		// A null name list means there are no series, so no pager is built, the user is sent to
		// the splash screen and the activity finishes.
		if (serieName != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
			mViewPager = (ViewPager) findViewById(R.id.pager);
			mViewPager.setAdapter(mSectionsPagerAdapter);
		} else {
			Toast.makeText(this, getResources().getString(R.string.info_message_serie_status_none), Toast.LENGTH_SHORT).show();
			Intent i = new Intent(this, SplashActivity.class);
			startActivity(i);
			finish();
		}

		// App Indexing API client.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.status, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Overall pages are not among the plain series names, so for them sid stays 0 when
			// doAdjust is called.
			case R.id.action_adjust:
				// get current page title
				String serie = mSectionsPagerAdapter.getPageTitle(mViewPager.getCurrentItem()).toString();
				int sid = 0;
				List<String> serieNameList = Arrays.asList(ArrayUtils.nullToEmpty(scoredata.getSerieNames(false,false)));
				
				AdjustAction action = new AdjustAction();					
				if (serieNameList.contains(serie)){
					sid = scoredata.getSerieId(serie);	
				}
				action.doAdjust(this, mSectionsPagerAdapter, sid);
				adjusted = true;
				break;
			case android.R.id.home:
				// This ID represents the Home or Up button. In the case of this
				// activity, the Up button is shown. Use NavUtils to allow users
				// to navigate up one level in the application structure.
				NavUtils.navigateUpFromSameTask(this);
				return true;
			// Deletes every series without asking first, then opens the splash screen.
			case R.id.action_clear_serie_all:
				//TODO add are you sure ?
				scoredata.deleteAllSeries();
				Toast.makeText(this, getResources().getString(R.string.info_message_serie_status_erase_all), Toast.LENGTH_SHORT).show();
				Intent spla = new Intent(this, SplashActivity.class);
				startActivity(spla);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Public so that AdjustAction can set it; this class never reads it.
		 */
		public boolean showAdjustMessage = false;
		/**
		 * Holds only the fragment made most recently by getItem, not the one on screen.
		 */
		Fragment fragment = null;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			fragment = new StatusFragment();
			Bundle args = new Bundle();
			args.putString(StatusFragment.ARG_SERIE_NAME, serieName[position]);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public int getCount() {
			// Show total pages.
			if (serieName != null) {
				return serieName.length;
			} else {
				return 0;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// A position past the last page gives null.
			if (serieName != null && position < serieName.length) {
				return serieName[position];
			} else {
				return null;
			}
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	/**
	 * A fragment showing the positions of one serie, grouped by category.
	 */

	public static class StatusFragment extends Fragment {

		public static final String ARG_SERIE_NAME = "serieName";
		private ScoreDataSource scoredata;

		private SparseArray<CompetitorPositionGroup> groupedPositions = new SparseArray<CompetitorPositionGroup>();
		StatusAdapter adapter;

		private int sid;

		private String serieName;

		public StatusFragment() {

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_status_dummy, container, false);

			ExpandableListView listView = ((ExpandableListView) rootView.findViewById(R.id.listView));
			scoredata = ScoreDataSource.getInstance(getActivity());
			Bundle args = getArguments();
			serieName = args.getString(ARG_SERIE_NAME);
			sid = scoredata.getSerieId(serieName);

			groupedPositions = scoredata.getSeriePositionsByCategory(sid);
			adapter = new StatusAdapter(getActivity(), groupedPositions);

			listView.setAdapter(adapter);

			// Every category group starts expanded, so all positions are visible without tapping.
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				listView.expandGroup(i);
			}

			return rootView;
		}

		@Override
		public void onResume() {
			super.onResume();
		}

	}
}
