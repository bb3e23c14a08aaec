/*
 * Each constant carries its printable code plus six flags passed in the column order of the table
 * comment, and the accessors expose those flags to scoring code and to ScoreStatusList.
 * Descriptions come from string resources named after the code.
 */
package com.alvaza.model;

import android.app.Activity;

/*
 * Race score codes and how each of them is scored.
 */
public enum ScoreStatus {
	//	Code	MaxScore	Penalty	Redress	Deductible	Hidden	CustomScore
	OK("OK", false, false, false, true, true, false),
	/**
	 * OK, above, is the only hidden code, so isVisible is false for it alone.
	 */
	DNC("DNC", true, false, false, true, false, false),
	DNS("DNS", true, false, false, true, false, false),
	OCS("OCS", true, false, false, true, false, false),
	ZFP("ZFP", false, true, false, true, false, false),
	BFD("BFD", true, false, false, true, false, false),
	SCP("SCP", false, true, false, true, false, false),
	DNF("DNF", true, false, false, true, false, false),
	RET("RET", true, false, false, true, false, false),
	DSQ("DSQ", true, false, false, true, false, false),
	/**
	 * DNE and DGM are the only codes marked not deductible.
	 */
	DNE("DNE", true, false, false, false, false, false),
	DGM("DGM", true, false, false, false, false, false),
	/**
	 * RDG is the only constant with redress and custom scoring set.
	 */
	RDG("RDG", false, false, true, true, false, true),
	DPI("DPI", false, true, false, true, false, false);

	private String code;
	private boolean doMaxScore, isPenalty, isRedress, isDeductible, isHidden, isCustomScore;

	public boolean isRedress() {
		return isRedress;
	}

	private ScoreStatus(String code, boolean doMax, boolean isPenalty, boolean isRedress, boolean isDeductible, boolean isHidden, boolean customScore) {
		this.code = code;
		this.doMaxScore = doMax;
		this.isPenalty = isPenalty;
		this.isRedress = isRedress;
		this.isDeductible = isDeductible;
		this.isHidden = isHidden;
		this.isCustomScore = customScore;
	}

	public String code() {
		return code;
	}

	public boolean isCustomScore() {
		return isCustomScore;
	}

	public boolean doMaxScore() {
		return doMaxScore;
	}

	public boolean isDeductible() {
		return isDeductible;
	}

	public boolean isVisible() {
		return !isHidden;
	}

	public boolean isPenalty() {
		return isPenalty;
	}

	/**
	 * A false doMaxScore is reported as committee-scored, e.g. ZFP gives "ZFP is scored by
	 * circumstances by committee and is deductible".
	 */
	public String debugString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(this.code);
		if (this.doMaxScore) {
			buffer.append(" gives maximum score");
		} else {
			buffer.append(" is scored by circumstances by committee");
		}
		if (this.isDeductible) {
			buffer.append(" and is deductible");
		} else {
			buffer.append(" and is not deductible");
		}
		return buffer.toString();
	}

	public String getDescription(Activity activity) {
		// For DNF this looks up score_code_DNF; a missing resource makes getString throw, which
		// falls through to an empty string.
		String stringResourceName = "score_code_" + code;
		try {
			int resID = activity.getResources().getIdentifier(stringResourceName, "string", activity.getPackageName());
			return activity.getResources().getString(resID);
		} catch (Exception e) {
			// Ignore.
		}
		return "";
	}
}
