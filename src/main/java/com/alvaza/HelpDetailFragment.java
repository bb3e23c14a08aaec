package com.alvaza;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvaza.help.HelpContent;

/**
 * A fragment representing a single Help detail screen.
 * This fragment is either contained in a {@link HelpListActivity}
 * in two-pane mode or a {@link HelpDetailActivity}.
 */
public class HelpDetailFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * The content this fragment is presenting.
     */
    private HelpContent.HelpItem mItem;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public HelpDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the argument mItem stays null and the view is left empty. An id that is not in
        // ITEM_MAP also gives null.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            // Load the content specified by the fragment arguments.
            mItem = HelpContent.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help_detail, container, false);

        // Show the help text in a TextView.
        if (mItem != null) {
            ((TextView) rootView.findViewById(R.id.help_detail)).setText(getResources().getIdentifier(mItem.content, "string", getActivity().getPackageName()));
        }

        return rootView;
    }
}
