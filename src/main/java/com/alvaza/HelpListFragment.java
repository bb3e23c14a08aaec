package com.alvaza;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alvaza.help.HelpContent;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of help titles. A tap tells the activity, through {@link Callbacks}, which item was
 * chosen.
 */
public class HelpListFragment extends ListFragment {

    /**
     * Implemented by the activity that holds this fragment.
     */
    public interface Callbacks {
        public void onItemSelected(String id);
    }

    private Callbacks mCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each item names its title's string resource.
        List<String> titles = new ArrayList<String>();
        for (HelpContent.HelpItem item : HelpContent.ITEMS) {
            titles.add(getString(getResources().getIdentifier(item.title, "string", getActivity().getPackageName())));
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1, titles));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        mCallbacks.onItemSelected(HelpContent.ITEMS.get(position).id);
    }

    /**
     * Turns on single-choice mode, so that a tapped item stays activated.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }
}
