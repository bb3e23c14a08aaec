package com.alvaza.model;

import com.alvaza.util.ScoreFormat;

/**
 * A competitor's place in one serie: rank, score, status code and finish time.
 */
public class CompetitorPosition extends Competitor {
    private int rank;
    private float positionScore;
    private String status = "";
    private long time;

    public int getRank() {
        return rank;
    }
    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * The score as it is shown, e.g. "3" or "12.5".
     */
    public String getPositionScore() {
        return ScoreFormat.display(positionScore);
    }
    public void setPositionScore(float positionScore) {
        this.positionScore = positionScore;
    }

    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }
    public void setTime(long time) {
        this.time = time;
    }
}
