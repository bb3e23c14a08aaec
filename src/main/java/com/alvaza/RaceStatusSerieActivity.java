/*
 * Shows stored race series as swipeable tabs, one RaceStatusSerieList fragment per serie name, and
 * lets the user adjust a competitor's rank in a serie or delete all series. Serie names are loaded
 * once in onCreate and shared by the inner pager adapter. Adjustment is a chain of two dialogs:
 * first pick a competitor of the current tab's serie, then pick a rank, which is written through
 * ScoreDataSource.setRankAdjusted. When no series exist, the activity redirects to SplashActivity
 * and finishes.
 */
package com.alvaza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.alvaza.db.ScoreDataSource;
import com.alvaza.model.CompetitorPosition;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RaceStatusSerieActivity extends FragmentActivity {

    // Context for confirm/cancel dialog
    private Context context;
    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;
    private ScoreDataSource scoredata;
    /**
     * Index i of this array is both the tab title and the serie shown by the fragment for tab i.
     */
    private String[] serieName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.race_status);

        scoredata = ScoreDataSource.getInstance(this);
        // A null result means there are no series; the activity then moves to the splash screen
        // and finishes.
        serieName = scoredata.getSerieNames(true, false);

        if (serieName != null) {
            // We enable the Up navigation
            getActionBar().setDisplayHomeAsUpEnabled(true);

            // Created only when series exist. The options menu handlers assume this branch ran.
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

            // Set up the ViewPager with the sections adapter.
            mViewPager = (ViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(mSectionsPagerAdapter);
        } else {
            Toast.makeText(this, getResources().getString(R.string.info_message_serie_status_none), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.status, menu);
        return true;
    }

    // method for header buttons on actionbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;

            case R.id.action_adjust:
                // Find the currently chosen tab/serie
                String sname = mSectionsPagerAdapter.getPageTitle(mViewPager.getCurrentItem()).toString();
                // Check that it is "raw"
                if (Arrays.asList(ArrayUtils.nullToEmpty(scoredata.getSerieNames(false, false))).contains(sname)) {
                    Intent data = new Intent(this, SplashActivity.class);
                    data.putExtra("id", scoredata.getSerieId(sname));
                    Toast.makeText(this, "Justerer " + sname +" "+scoredata.getSerieId(sname), Toast.LENGTH_SHORT).show();
                    dialogChangePositionCompetitor(scoredata.getSerieId(sname));
                } else {
                    Toast.makeText(this, "Det endelige resultat justeres ikke.\nV\u00e6lg en sejlet serie.", Toast.LENGTH_LONG).show();
                }
                return super.onOptionsItemSelected(item);
            case R.id.action_clear_serie_all:
                // The activity is not finished after this; SplashActivity is started on top of it.
                scoredata.deleteAllSeries();
                Toast.makeText(this, getResources().getString(R.string.info_message_serie_status_erase_all), Toast.LENGTH_SHORT).show();

                Intent data = new Intent(this, SplashActivity.class);
                startActivity(data);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The id from getSerieId is turned into a string, matching the string ids the ScoreDataSource
     * calls here take.
     */
    private void dialogChangePositionCompetitor(int sno) {
        final String finalSid = sno + "";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Deltager");

        final CompetitorPosition[] positions = scoredata.getSeriePositionsByCategory(finalSid);

        List<String> values = new ArrayList<String>();
        // List labels are "cid - name". The chosen index maps back to the same positions array, so
        // both must keep the same order.
        for (int index = 0; index < positions.length; index++) {
            values.add(positions[index].getCid()+" - "+positions[index].getName());
        }
        final CharSequence[] choiceList = values.toArray(new CharSequence[values.size()]);

        builder.setSingleChoiceItems(choiceList, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();

                final String finalId = positions[item].getId() + "";
                final String finalCid = positions[item].getCid();
                final String finalCat = positions[item].getCategory();
                final long currentRank = positions[item].getRank();

                dialogChangePosition(finalSid, finalId, finalCid, finalCat, currentRank);
            }

            private void dialogChangePosition(final String sid, final String finalId, final String finalCid, final String finalCat, final long currentRank) {

                Toast.makeText(context, "Valgt er " + finalId, Toast.LENGTH_SHORT).show();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Placering");

                // The DNF score for the category also caps the ranks offered: a maxScore of 5.0
                // gives the choices 1 to 5, plus "DNF".
                float maxScore = scoredata.getDNFScore(sid, finalCat);
                Log.d("", "Max: " + maxScore + " cat: " + finalCat + " sid: " + sid+" current score: "+currentRank);

                List<String> values = new ArrayList<String>();
                // The float bound is compared as float, so a fractional maxScore such as 4.5
                // offers ranks up to 4.
                for (int i = 1; i <= maxScore; i++) {
                    values.add(i + "");
                }
                values.add("DNF");

                final CharSequence[] choiceList = values.toArray(new CharSequence[values.size()]);
                // Example: currentRank 3 with maxScore 5 preselects index 2, the label "3". A rank
                // of 7 lies outside the list, so nothing is preselected.
                int currentSetting = (currentRank <= maxScore) ? Integer.valueOf(currentRank + "") - 1 : -1;
                // currentRank is 1-based, whereas currentSetting is 0-based

                builder.setSingleChoiceItems(choiceList, currentSetting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Toast.makeText(context, "Ny placering for " + finalCid + " er " + choiceList[item], Toast.LENGTH_SHORT).show();

                        // Passes the chosen label itself, either a rank number as text or "DNF",
                        // together with the category.
                        scoredata.setRankAdjusted(sid, finalId, "" + choiceList[item], finalCat);

                        dialog.dismiss();
                        // After saving, the app goes to SplashActivity instead of refreshing this
                        // screen's tabs.
                        Intent data = new Intent(context, SplashActivity.class);
                        startActivity(data);
                    }
                });
                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Builds one list fragment per serie name, passing the name through the fragment's arguments.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Create new fragment from class RaceStatusSerieList
            Fragment fragment = new RaceStatusSerieList();
            Bundle args = new Bundle();
            args.putString("serieName", serieName[position]);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            // Gives zero tabs while no names are loaded.
            return (serieName != null) ? serieName.length : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (serieName != null && position <= serieName.length) ? serieName[position] : null;
        }
    }
}
