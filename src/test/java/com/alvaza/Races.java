package com.alvaza;

import android.content.Context;

import com.alvaza.db.CompetitorDataSource;
import com.alvaza.db.ScoreDataSource;
import com.alvaza.model.ScoreStatusList;

/**
 * Test data: races stored through the app's own data sources, as RacePositionTouchActivity
 * stores them.
 */
final class Races {

    /** Ann, Bob and Cat sail four races in one class; Bob wins the tie on the last race. */
    static void sailFour(Context context) {
        CompetitorDataSource data = CompetitorDataSource.getInstance(context);
        data.createCompetitor("Ann", "1", "Laser", new String[] { "Junior" });
        data.createCompetitor("Bob", "2", "Laser", new String[] { "Senior" });
        data.createCompetitor("Cat", "3", "Laser", new String[] { "Junior" });
        record(context, 1, "1000", "2000", "DNF");
        record(context, 2, "2000", "1000", "3000");
        record(context, 3, "1000", "2000", "3000");
        record(context, 4, "2000", "1000", "3000");
    }

    /** A finish time (ms after the start) or a code for sail numbers 1, 2, 3 ... */
    static void record(Context context, int race, String... results) {
        CompetitorDataSource data = CompetitorDataSource.getInstance(context);
        ScoreDataSource scores = ScoreDataSource.getInstance(context);
        long start = 1700000000000L;
        int sid = scores.createSerie(context.getString(R.string.title_race_serie_prefix) + " " + race, true, true);
        for (int i = 0; i < results.length; i++) {
            boolean code = ScoreStatusList.contains(results[i]);
            long id = data.getCompetitorByCid("" + (i + 1)).getId();
            scores.createScore("" + sid, "" + id, start + (code ? 9000 : Long.parseLong(results[i])), 0f, code ? results[i] : "OK");
        }
    }
}
