/*
 * Models one competitor: identity strings, a database row id, division names, and a growing list
 * of per-race scores with a cached integer total. Scores are only ever appended through setScore,
 * which recomputes the total each time, so the total stays -1 until a positive sum appears.
 * Activity and deduction flags can be set from booleans or from integer columns, with a different
 * integer rule for each.
 */
package com.alvaza.model;

import java.util.ArrayList;
import java.util.List;

public class Competitor {
    private long jdbcRowId;
    private String name;
    private String cid;
    private String category;
    /**
     * Held by reference; the four-argument constructor and setDivisions store the caller's list,
     * so outside changes show here.
     */
    private List<String> division;
    private List<Float> score;
    /**
     * Stays -1 until calcTotal sees a positive sum; setTotal can also overwrite it directly.
     */
    private int total;
    private boolean deduct;
    private boolean isActive;

    public Competitor() {
        division = new ArrayList<String>();
        score = new ArrayList<Float>();
        total = -1;
        isActive = true;
    }
    public Competitor(String name, String cid, String category) {
        this.name = name;
        this.cid = cid;
        this.category = category;
        this.division = new ArrayList<String>();
        this.score = new ArrayList<Float>();
        total = -1;
        isActive = true;
    }
    public Competitor(long rowId, String name, String cid, String category) {
        this.jdbcRowId = rowId;
        this.name = name;
        this.cid = cid;
        this.category = category;
        this.division = new ArrayList<String>();
        this.score = new ArrayList<Float>();
        total = -1;
        isActive = true;
    }
    public Competitor(String name, String cid, String category, List<String> division) {
        this.name = name;
        this.cid = cid;
        this.category = category;
        this.division = division;
        this.score = new ArrayList<Float>();
        total = -1;
        isActive = true;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getCid() {
        return cid;
    }
    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getCategory() {
        return category;
    }
    public void setCategory(String category) {
        this.category = category;
    }

    public List<String> getDivisions() {
        return division;
    }
    public void setDivisions(List<String> division) {
        this.division = division;
    }

    public List<Float> getScore() {
        return score;
    }
    /**
     * Example: with two scores stored, index 1 returns the second one and index 2 returns -1.
     */
    public float getScore(int index) {
        float findScore = -1;
        if (score.size() > index) {
            findScore = score.get(index);
        }
        return findScore; // returns -1 for a not set score!
    }
    /**
     * Appends rather than replaces, so each call adds one race result.
     */
    public void setScore(Float score) {
        this.score.add(score);
        calcTotal();
    }

    public int getTotal() {
        return this.total;
    }
    public void setTotal(int total) {
        this.total = total;
    }
    private void calcTotal() {
        int newTotal = 0;
        for (Float item : score) {
            // intValue truncates each score before adding, so 2.7 and 3.5 give 5, not 6.
            newTotal += item.intValue();
        }
        // A zero sum leaves the previous total, such as -1, in place.
        if (newTotal > 0) {
            setTotal(newTotal);
        }

    }

    public long getId() {
        return jdbcRowId;
    }
    public void setId(long jdbcRowId) {
        this.jdbcRowId = jdbcRowId;
    }

    public boolean getDeduct() {
        return deduct;
    }
    public void setDeduct(boolean deduct) {
        this.deduct = deduct;
    }
    public void setDeduct(int deduct) {
        // Any non-zero value, including negatives, means true.
        if (deduct == 0) {
            setDeduct(false);
        } else {
            setDeduct(true);
        }
    }

    public boolean isActive() {
        return isActive;
    }
    public void setActive(boolean active) {
        isActive = active;
    }
    public void setActive(int active) {
        // Only exactly 1 activates; 2 or -1 give false, unlike setDeduct(int).
        isActive = (active == 1);
    }
}
