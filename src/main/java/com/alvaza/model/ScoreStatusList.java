/*
 * Each method scans ScoreStatus.values() in declaration order and builds a fresh list of codes, so
 * results follow enum order and callers may change them.
 */
package com.alvaza.model;

import java.util.ArrayList;
import java.util.List;

/*
 * Lists of score codes filtered by their scoring properties.
 */
public final class ScoreStatusList {

	/**
	 * Yields DNE and DGM with the current table.
	 */
	public static List<String> getNotDeductibleCodes() {
		List<String> values = new ArrayList<String>();
		for (ScoreStatus item : ScoreStatus.values()) {
			if (!item.isDeductible()) {
				values.add(item.code());
			}
		}
		return values;
	}

	public static List<String> getMaxScoreCodes() {
		List<String> values = new ArrayList<String>();
		for (ScoreStatus item : ScoreStatus.values()) {
			if (item.doMaxScore()) {
				values.add(item.code());
			}
		}
		return values;
	}

	public static List<String> getPenaltyScoreCodes() {
		List<String> values = new ArrayList<String>();
		for (ScoreStatus item : ScoreStatus.values()) {
			if (item.isPenalty()) {
				values.add(item.code());
			}
		}
		return values;
	}

	/**
	 * Selects codes that are neither penalties nor OK, not those flagged isRedress: that is every
	 * max-score code plus RDG.
	 */
	public static List<String> getRedressScoreCodes() {
		List<String> values = new ArrayList<String>();
		for (ScoreStatus item : ScoreStatus.values()) {
			if (!item.isPenalty()) {
                if (item != ScoreStatus.OK) {
                    values.add(item.code());
                }
            }
		}
		return values;
	}

	/**
	 * Excludes only OK, the single hidden code.
	 */
	public static List<String> getShownScoreCodes() {
        List<String> values = new ArrayList<String>();
        for (ScoreStatus item : ScoreStatus.values()) {
            if (item.isVisible()) {
                values.add(item.code());
            }
        }
        return values;
    }

	/**
	 * Case-insensitive, so "dnf" matches DNF; a null code never matches and gives false.
	 */
	public static boolean contains(String code) {
		for (ScoreStatus item : ScoreStatus.values()) {
			if (item.code().equalsIgnoreCase(code)) {
				return true;
			}
		}
		return false;
	}
}
