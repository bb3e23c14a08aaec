package com.alvaza;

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
import com.alvaza.db.CompetitorDataSource;
import com.alvaza.db.ScoreDataSource;
import com.alvaza.model.CompetitorPositionGroup;
import com.alvaza.ui.AdjustAction;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager screen with one page per category that has more than one active division. If no category
 * qualifies, it shows a message and starts SplashActivity instead of building the pager.
 */
public class StatusCategoryDivisionActivity extends FragmentActivity {

	private ScoreDataSource scoredata;
	private String[] categoryName; 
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_view);
        
        scoredata = ScoreDataSource.getInstance(this);
		CategoryDataSource catdata = CategoryDataSource.getInstance(this);
		categoryName = ArrayUtils.nullToEmpty(scoredata.getCategoryNames());
		CompetitorDataSource compdata = CompetitorDataSource.getInstance(this);
		// Keep only categories with more than one active division
		boolean filtered = false;
		List<String> array = new ArrayList<String>();
		// Keeps the order of the names returned by getCategoryNames and drops each category with
		// zero or one active division, so a page only appears when there is a split to show.
		for (int i=0; i<categoryName.length; i++) {
			List<?> division = compdata.getActiveDivisionsByCategory(catdata.getCategoryId(categoryName[i]));
			if (division.size()>1) {
				array.add(categoryName[i]);
				filtered = true;
			}
		}
		// toArray with a sized array never returns null, so the null test below can never be true.
		// "filtered" is true exactly when at least one name was kept.
		categoryName = array.toArray (new String[array.size ()]);
		if(categoryName == null || !filtered) {
			Toast.makeText(this, getResources().getString(R.string.info_message_serie_division_none), Toast.LENGTH_LONG).show();
			// This activity finishes here, so Back never returns to it without a pager.
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		} else {
			// Show the Up button in the action bar.
			getActionBar().setDisplayHomeAsUpEnabled(true);

			// Create the adapter that will return a fragment for each of the
			// filtered categories.
			mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

			// Set up the ViewPager with the sections adapter.
			mViewPager = (ViewPager) findViewById(R.id.pager);
			mViewPager.setAdapter(mSectionsPagerAdapter);
		}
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
            // getItem is called to instantiate the fragment for the given page.
            // Return a StatusFragment with the category name as its lone argument.
            Fragment fragment = new StatusFragment();
            Bundle args = new Bundle();
            // The name, not the position, is passed in the arguments so the fragment can find the
            // category id on its own. The position must be below categoryName.length.
            args.putString(StatusFragment.ARG_CATEGORY_NAME, categoryName[position]);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            if(categoryName != null) {
            	return categoryName.length;
            }	
        	return 0;
        	
        } 
        
        @Override
        public CharSequence getPageTitle(int position) {
            // The test allows position == length, which would still throw
            // ArrayIndexOutOfBoundsException on the next line. Only positions below getCount() are
            // valid.
            if(categoryName != null && position <= categoryName.length) {
                return categoryName[position];
            	}	
        	return null;
        	
        }

    }
    
    /**
     * A fragment showing the result positions of one category, grouped by division.
     */
    public static class StatusFragment extends Fragment {
        /**
         * Static nested class, so it holds no reference to the activity. Everything it needs comes
         * from its arguments and from the data sources taken through getActivity().
         */
        private CategoryDataSource categorydata;
        /**
         * The fragment argument holding the category name.
         */
        public static final String ARG_CATEGORY_NAME = "categoryName";
        private String categoryName;
        private int id;
        
        private ScoreDataSource scoredata;
        private SparseArray<CompetitorPositionGroup> groupedPositions = new SparseArray<CompetitorPositionGroup>();

        public StatusFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

        	// The last two arguments ensure LayoutParams are inflated
        	// properly.        	
        	View rootView = inflater.inflate(R.layout.fragment_status_dummy,
        			container, false);
        	ExpandableListView listView;
        	
			listView = (ExpandableListView)rootView.findViewById(R.id.listView);
			scoredata = ScoreDataSource.getInstance(getActivity());
			categorydata = CategoryDataSource.getInstance(getActivity());
			// The argument is set only by SectionsPagerAdapter.getItem. A fragment built any other
			// way has null arguments and throws here.
			categoryName = getArguments().getString(ARG_CATEGORY_NAME);
			id = categorydata.getCategoryId(categoryName);
			groupedPositions = scoredata.getResultPositionsByCategoryDivision(id);
			StatusAdapter adapter = new StatusAdapter(getActivity(), groupedPositions);
			listView.setAdapter(adapter);
            // Every group starts collapsed each time the view is built, so expansion state is not
            // kept when the pager rebuilds the page.
            for (int i = 0; i < adapter.getGroupCount(); i++)
                listView.collapseGroup(i);
           	return rootView;
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.status, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure. For
                // more details, see the Navigation pattern on Android Design:
                //
                // http://developer.android.com/design/patterns/navigation.html#up-vs-back
                //
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.action_adjust:
            	// The result is thrown away. If getPageTitle returns null, toString throws
            	// NullPointerException before the adjust action runs.
            	mSectionsPagerAdapter.getPageTitle(mViewPager.getCurrentItem()).toString();
            	new AdjustAction().doAdjust(this,mSectionsPagerAdapter,0);
            	// Unlike the other cases, the item is still passed on to the superclass after
            	// handling.
            	return super.onOptionsItemSelected(item);
    		case R.id.action_clear_serie_all:
    			// clear score table
    			scoredata.deleteAllSeries();
    			Toast.makeText(this, getResources().getString(R.string.info_message_serie_status_erase_all), Toast.LENGTH_SHORT).show();
    			// return to Main menu
    			Intent newActivity = new Intent(this, SplashActivity.class);
    			startActivity(newActivity);
            	return true;          
        }
    	return super.onOptionsItemSelected(item);
    }
}
