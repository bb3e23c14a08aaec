/*
 * Extends Competitor with per-race results kept in parallel lists: setResult appends one status,
 * deduction flag and rank, then passes the score to the superclass, which also refreshes the
 * total. Index i of every getResult array refers to the same race.
 */
package com.alvaza.model;

import java.util.ArrayList;
import java.util.List;

public class CompetitorResult extends Competitor {
    private long time = 0;
    /**
     * Single overall rank set at construction, separate from the per-race ranks list.
     */
    private int rank;
    private List<Boolean> deduction = new ArrayList<Boolean>();
    private List<String> status = new ArrayList<String>();
    private List<Integer> ranks = new ArrayList<Integer>();

    public CompetitorResult(int rank) {
        super();
        this.rank = rank;
    }

    public long getTime() {
        return time;
    }
    public void setTime(long time) {
        this.time = time;
    }

    public int getRank() {
        return this.rank;
    }
    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Throws IndexOutOfBoundsException when pos is beyond the stored results.
     */
    public String getStatus(int pos) {
        return this.status.get(pos);
    }
    public void setResult(String status, float score, int rank, boolean deduct) {
        try {
            this.status.add(status);
            this.deduction.add(deduct);
            this.ranks.add(rank);
            super.setScore(score);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public Float[] getResultScores() {
        // Reads the superclass score list, filled alongside status by setResult, so the array
        // lengths match.
        List<Float> resultScores = super.getScore();
        return resultScores.toArray(new Float[resultScores.size()]);
    }
    public String[] getResultStatus() {
        return status.toArray(new String[status.size()]);
    }
    public Boolean[] getResultDeductions() {
        return deduction.toArray(new Boolean[deduction.size()]);
    }
    public Integer[] getResultRanks() {
        return ranks.toArray(new Integer[ranks.size()]);
    }
}
