/*
 * Shows three swipeable lists (competitors, categories and divisions) in one activity, each page
 * being a DataListFragment built on demand by SectionsPagerAdapter. onCreate fills dataListName
 * with the page titles, and the adapter takes its page count and titles from that array, so the
 * array length decides how many pages exist. Each fragment reads its page index from its arguments
 * to choose which data source and list adapter to bind and which menu to inflate. The pager
 * adapter is passed to the MenuAction helpers, and its registered-fragment map returns the
 * fragment currently attached at an index.
 */
package com.alvaza;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvaza.db.CategoryDataSource;
import com.alvaza.db.CompetitorDataSource;
import com.alvaza.db.DivisionDataSource;
import com.alvaza.model.Competitor;
import com.alvaza.ui.MenuAction;

import java.util.List;

public class CompetitorDataListActivity  extends FragmentActivity {
	SectionsPagerAdapter mSectionsPagerAdapter;
	public Menu menu;
	public List<String> divisionList;

    ViewPager mViewPager;
    /**
     * Page titles; getCount returns their number, so they must be set before the pager gets its
     * adapter, and a null array gives zero pages.
     */
    private String[] dataListName;
    
	/**
	 * One pager page; ARG_POSITION 0, 1 and 2 select competitors, categories and divisions, while
	 * 3 or any other value binds no list.
	 */
	public static class DataListFragment extends Fragment {
        public static final String ARG_DATALIST= "DATALIST";
        public static final String ARG_POSITION = "POSITION";
        public ListView listView;
        
		private CategoryDataSource categorydata;
		private CompetitorDataSource competitordata;
		public List<String> list;
		public CompetitorListAdapter competitorAdapter;
		public CategoryListAdapter categoryAdapter;
		private DivisionDataSource divisiondata;
		public DivisionListAdapter divisionAdapter;
		/**
		 * Set to the page index plus one once a list is bound (competitors give 1); it stays 0 for
		 * index 3 and unknown indices.
		 */
		public int position = 0;
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setHasOptionsMenu(true);
	    }
	    @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
	    	// The arguments come from getItem; a fragment created without them would throw here
	    	// because getArguments returns null.
	    	int pos = getArguments().getInt(ARG_POSITION);
			Log.d(this.getClass().getSimpleName(),"onCreateOptionsMenu pos "+pos);
	    	// Clearing first drops items inflated before this call, including the activity's
	    	// competitor menu, so the page menu replaces rather than adds to it.
	    	menu.clear();
	    	switch (pos) {
	    	case 0:
		    	inflater.inflate(R.menu.competitor_list, menu);
		    	break;
	    	case 1:
		    	inflater.inflate(R.menu.category_list, menu);
		    	break;
	    	case 2:
		    	inflater.inflate(R.menu.division_list, menu);
		    	break;
	    	case 3:
		    	// Index 3 reuses the competitor menu, but with three titles the pager never
		    	// creates that page.
		    	inflater.inflate(R.menu.competitor_list, menu);
	    			break;
	    	}
	    	super.onCreateOptionsMenu(menu, inflater);
	    	
	    }

		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
	        View rootView = inflater.inflate(R.layout.fragment_list_dummy, container, false);
	        listView = (ListView)rootView
					.findViewById(R.id.listView);
			categorydata = CategoryDataSource.getInstance(getActivity());
			competitordata = CompetitorDataSource.getInstance(getActivity());
			divisiondata = DivisionDataSource.getInstance(this.getActivity());
		    Bundle args = getArguments();
	        int category = args.getInt(ARG_POSITION);
			Log.d(this.getClass().getSimpleName(),"View posision is "+category);

	        switch (category) {
		        case 0:
					List<Competitor> values = competitordata.getAllCompetitors();
					
					// show the competitors in the ListView
					competitorAdapter = new CompetitorListAdapter(this.getActivity(), competitordata, values);
					listView.setAdapter(competitorAdapter);
					// Seeding below runs only from the competitor page, and only for a table that
					// is completely empty: if one category exists, no defaults are added.
					position = 1;
					// seed default categories and divisions when none exist yet
					list = categorydata.getNames();
					if (list.isEmpty()) {
						String[] names=getResources().getStringArray(R.array.categories_default);
						for (int i=0;i<names.length;i++) 
							categorydata.createCategory(names[i]);
					}
					// list is reused, so after this case it holds division names, not competitor
					// or category names.
					list = divisiondata.getNames();
					if (list.isEmpty()) {
						String[] nameslist=getResources().getStringArray(R.array.divisions_default);
						for (int i=0;i<nameslist.length;i++) 
							divisiondata.createDivision(nameslist[i]);
					}

					break;

		        case 1:
		        	// Category list
					list = categorydata.getNames();
					categoryAdapter = new CategoryListAdapter(this.getActivity(),categorydata,list);
					categoryAdapter.setNotifyOnChange(true);
					listView.setAdapter(categoryAdapter);
					position = 2;
					
		        	break;
		        case 2:
		        	// Division list
					list =  divisiondata.getNames();
					divisionAdapter = new DivisionListAdapter(this.getActivity(),divisiondata,list);
					divisionAdapter.setNotifyOnChange(true);
					listView.setAdapter(divisionAdapter);
					position = 3;
		        	break;
		        // No adapter is set, so the list view stays empty.
		        case 3:
		        default:
			}
			
	        return rootView;
	    }
	}

	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Records the index of the most recent getItem call, which is the last page the pager
		 * created, possibly an offscreen neighbour rather than the visible page.
		 */
		public int currentPosition=0;   
		/**
		 * Filled in instantiateItem and cleared in destroyItem, so it holds only fragments
		 * currently attached to the pager.
		 */
		SparseArray<DataListFragment> registeredFragments = new SparseArray<DataListFragment>();
	
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new DataListFragment();
			Bundle args = new Bundle();
			args.putInt(DataListFragment.ARG_POSITION, position);
			fragment.setArguments(args);
			currentPosition = position;
			return fragment;
		}

		@Override
		public int getCount() {
			if (dataListName != null) {
				return dataListName.length;
			}
			return 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Indices past the array get a null title instead of an exception.
			if (dataListName != null && position < dataListName.length) {
				return dataListName[position];
			} else {
				return null;
			}
		}
		@Override public Object instantiateItem(ViewGroup container, int position) {
			// The superclass can hand back a fragment restored from saved state without calling
			// getItem, so registering here also covers fragments recreated after a configuration
			// change.
			DataListFragment fragment = (DataListFragment) super.instantiateItem(container, position);
			registeredFragments.put(position, fragment);
			return fragment;  
			} 
		@Override public void destroyItem(ViewGroup container, int position, Object object) {
			registeredFragments.remove(position);
			super.destroyItem(container, position, object); 
		}
		public DataListFragment getRegisteredFragment(int position) {
		    // Returns null for an index whose fragment has not been created or was already
		    // destroyed.
		    return registeredFragments.get(position);
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(this.getClass().getSimpleName(),"Restore fragment state ... ");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(this.getClass().getSimpleName(),"Resume fragment state ... ");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.status_view);
		// Three titles give three pages with indices 0 to 2, matching the fragment cases that bind
		// lists.
		dataListName = new String[3];
		dataListName[0] = this.getResources().getString(R.string.title_activity_competitorlist);
		dataListName[1]= this.getResources().getString(R.string.title_activity_category);
		dataListName[2]= this.getResources().getString(R.string.title_activity_division);
				
        if (dataListName != null) {
	        final ActionBar actionBar = getActionBar();
	        actionBar.setDisplayHomeAsUpEnabled(true);
	
			mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
	
	        mViewPager = (ViewPager) findViewById(R.id.pager);
	        mViewPager.setAdapter(mSectionsPagerAdapter);
        }
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Every page starts from the competitor menu; each fragment's onCreateOptionsMenu then
		// clears it and inflates its own.
		inflater.inflate(R.menu.competitor_list, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// One switch serves the item ids from all three page menus; only items in the currently
		// inflated menu can arrive here.
		case R.id.action_clear_competitors:
		    MenuAction.deleteCompetitors(this,mSectionsPagerAdapter);
		    break;
		case R.id.action_create_batch:
		    MenuAction.batchCreateCompetitors(this,mSectionsPagerAdapter);
			break;
		case R.id.action_add_competitor:
		    MenuAction.addCompetitor(this);
			break;
		case R.id.action_import:
            Intent intentimport = new Intent(this, CsvImportActivity.class);
	        startActivity(intentimport);			
		    break;
		case R.id.action_add_category:
		    MenuAction.addCategory(this,mSectionsPagerAdapter);
			break;
		case R.id.action_add_division:
		    MenuAction.addDivision(this,mSectionsPagerAdapter);
			break;
	    // Respond to the action bar's Up/Home button
	    case android.R.id.home:
	        // navigateUpFromSameTask relies on a parent activity declared for this activity in the
	        // manifest.
	        NavUtils.navigateUpFromSameTask(this);
	        return true;
		}
		// Handled items also reach the superclass, and its result is returned instead of true.
		return super.onOptionsItemSelected(item);
	}

}
