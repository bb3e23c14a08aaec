package com.alvaza;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

/**
 * An activity representing a list of Helps. When the layout has a detail
 * container, the list and the item details are shown side-by-side in two
 * panes; otherwise selecting an item leads to a {@link HelpDetailActivity}.
 * <p/>
 * The list of items is a {@link HelpListFragment} and the item details
 * (if present) is a {@link HelpDetailFragment}.
 * <p/>
 * This activity also implements the required
 * {@link HelpListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class HelpListActivity extends FragmentActivity
        implements HelpListFragment.Callbacks {

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_list);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Two-pane mode is decided only by whether the layout in use has the detail container.
        if (findViewById(R.id.help_detail_container) != null) {
            // If the detail container view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((HelpListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.help_list))
                    .setActivateOnItemClick(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown. Use NavUtils to allow users
            // to navigate up one level in the application structure.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback method from {@link HelpListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(String id) {
        // Both branches pass the id under ARG_ITEM_ID, which is the key HelpDetailFragment reads.
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString(HelpDetailFragment.ARG_ITEM_ID, id);
            HelpDetailFragment fragment = new HelpDetailFragment();
            fragment.setArguments(arguments);
            // replace, not add, so each new selection swaps out the detail shown before instead of
            // stacking fragments.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.help_detail_container, fragment)
                    .commit();

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, HelpDetailActivity.class);
            detailIntent.putExtra(HelpDetailFragment.ARG_ITEM_ID, id);
            startActivity(detailIntent);
        }
    }
}
