/*
 * Holds a race start and finish as epoch milliseconds and renders them as time-of-day strings and
 * an elapsed-time string, using "-" when a value is unset (zero).
 */
package com.alvaza.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SerieTimes {
	SimpleDateFormat sdf = new SimpleDateFormat("dd. MMM yyyy HH:mm:ss");
	SimpleDateFormat df = new SimpleDateFormat("dd. MMM yyyy");
	SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");
	private long start, finish, duration;
	private static final String NA = "-";
	
	public SerieTimes(long startTime, long finishTime) {
        this.start = startTime;
        this.finish = finishTime;
        // Computed once; the class has no setters, so it never changes afterwards.
        this.duration = finish - start;
    }
    public long getStart() {
		return this.start;
	}
    /**
     * Formats in the default time zone and shows only the time of day, not the date.
     */
    public String getStartTime() {
        String startTime = NA;
        if (this.start != 0) {
            Date startDate = new Date(this.start);
            startTime = tf.format(startDate);
        }
	    return startTime;
	}
    public long getFinish() {
        return this.finish;
    }
    public String getFinishTime() {
        String finishTime = NA;
        // Finish shows "-" when start or finish is zero.
        if (this.start != 0 && this.finish != 0) {
            Date finishDate = new Date(this.finish);
            finishTime = tf.format(finishDate);
        }
        return finishTime;
    }
    public String getDurationTime() {
        String durationTime = NA;
        if (this.start != 0 && this.duration != 0) {
            // Hours are not wrapped at 24; example: 3,723,000 ms gives 01:02:03.
            durationTime = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(duration),
                    TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1));
        }
        return durationTime;
    }
}
