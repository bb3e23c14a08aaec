/*
 * List fragment that shows the positions of one serie, named by the "serieName" argument. It
 * resolves that name to an id through ScoreDataSource, loads the positions by category and binds
 * them with RaceStatusSerieAdapter.
 */
package com.alvaza;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvaza.db.ScoreDataSource;
import com.alvaza.model.CompetitorPosition;

public class RaceStatusSerieList extends ListFragment {

    private ScoreDataSource scoredata;
    private CompetitorPosition[] competitors;

    private String serieName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Requires the arguments set by SectionsPagerAdapter.getItem; without them getArguments
        // returns null.
        serieName = getArguments().getString("serieName");
        Log.d(RaceStatusSerieList.class.getSimpleName(), "serieName = " + serieName);

        scoredata = ScoreDataSource.getInstance(getActivity());
        int serieId = scoredata.getSerieId(serieName);

        Log.d(RaceStatusSerieList.class.getSimpleName(), "serieId = " + serieId);
        // Positions come in the order ScoreDataSource returns for the category query, and the
        // adapter shows them in that order.
        competitors = scoredata.getSeriePositionsByCategory(serieId + "");

        Log.d(RaceStatusSerieList.class.getSimpleName(), "Got " + competitors.length + " competitors");
        setListAdapter(new RaceStatusSerieAdapter(getActivity(), competitors));

        // The adapter is attached first, and the default ListFragment view is returned.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        getListView();
    }
}
