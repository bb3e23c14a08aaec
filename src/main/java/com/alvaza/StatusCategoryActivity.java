package com.alvaza;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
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

import com.alvaza.db.CategoryDataSource;
import com.alvaza.db.ScoreDataSource;
import com.alvaza.model.CompetitorPositionGroup;
import com.alvaza.ui.AdjustAction;

@SuppressLint("NewApi")
public class StatusCategoryActivity extends FragmentActivity {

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
	private String[] categoryName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.status_view);

		scoredata = ScoreDataSource.getInstance(this);
		
		// The result is discarded; this only makes sure the category source exists before the
		// fragments use it.
		CategoryDataSource.getInstance(this);
		categoryName = scoredata.getCategoryNames();
		
		// A null list means no categories, so no pager is built, the splash screen is opened and
		// the activity finishes.
		if (categoryName != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
			mViewPager = (ViewPager) findViewById(R.id.pager);
			mViewPager.setAdapter(mSectionsPagerAdapter);
		} else {
			Toast.makeText(this, getResources().getString(R.string.info_message_serie_category_none), Toast.LENGTH_SHORT).show();
			Intent i = new Intent(this, SplashActivity.class);
			startActivity(i);
			finish();
		}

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
			// Unlike the series screen, the adjustment always gets id 0; the page title is read
			// but not used.
			case R.id.action_adjust:
				// get current page title
				String category = mSectionsPagerAdapter.getPageTitle(mViewPager.getCurrentItem()).toString();
				int cid = 0;

				AdjustAction action = new AdjustAction();					
				action.doAdjust(this, mSectionsPagerAdapter, cid);
				break;
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			// Deletes every series without a confirmation step.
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

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment = new StatusFragment();
			Bundle args = new Bundle();
			// The category name travels as a fragment argument, so a re-created fragment still
			// knows its page.
			args.putString(StatusFragment.ARG_CATEGORY_NAME, categoryName[position]);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public int getCount() {
			// Show total pages.
			if (categoryName != null) {
				return categoryName.length;
			} else {
				return 0;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The check allows position == length, which would throw; callers must pass a valid
			// index.
			if (categoryName != null && position <= categoryName.length) {
				return categoryName[position];
			} else {
				return null;
			}
		}

	}

	/**
	 * A fragment showing the positions of one category, grouped by serie.
	 */
	@SuppressLint({ "NewApi", "NewApi" })
	public static class StatusFragment extends Fragment {

		public static final String ARG_CATEGORY_NAME = "categoryName";
		private CategoryDataSource categorydata;
		private ScoreDataSource scoredata;

		private SparseArray<CompetitorPositionGroup> groupedPositions = new SparseArray<CompetitorPositionGroup>();

		private int id;

		private String categoryName;

		public StatusFragment() {

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_status_dummy, container, false);

			ExpandableListView listView = ((ExpandableListView) rootView.findViewById(R.id.listView));
			scoredata = ScoreDataSource.getInstance(getActivity());
			categorydata = CategoryDataSource.getInstance(getActivity());
			Bundle args = getArguments();
			categoryName = args.getString(ARG_CATEGORY_NAME);
			// Names are turned into ids through CategoryDataSource, while positions come from
			// ScoreDataSource.
			id = categorydata.getCategoryId(categoryName);

			// Here the groups are series within one category, the reverse of the grouping on the
			// series screen.
			groupedPositions = scoredata.getPositionsCategoryBySerie(id);
			// This uses StatusAdapter, not StatusCategoryAdapter; both render rows the same way.
			StatusAdapter adapter = new StatusAdapter(getActivity(), groupedPositions);

			listView.setAdapter(adapter);

			// Groups start collapsed, which is already the default for ExpandableListView; the
			// loop only makes it explicit.
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				listView.collapseGroup(i);
			}

			return rootView;
		}

	}

}
