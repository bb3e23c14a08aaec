/*
 * Turns twelve configurable position bounds into a lookup from finishing position to deduction
 * points. The constructor reads each bound from shared preferences, falling back to a string
 * resource of matching name, parses them as integers and fills contiguous ranges, giving each
 * range one more point than the one before. getDeductions then reads that table; any position
 * without an entry yields 0.
 */
package com.alvaza.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;

public class Deductions {

	/**
	 * Stays null if reading settings fails before the table is created; getDeductions then returns
	 * 0.
	 */
	private SparseIntArray map;

	public Deductions(Context context) {
		// Get Settings
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		final Resources res = context.getResources();

		String list1, list2, list3, list4, list5, list6, list7, list8, list9, list10, list11, list12;
		try {
			// Upper bounds of the position ranges, defaults come from the string resources
			list1 = settings.getString("deduct_list_1", res.getString(res.getIdentifier("pref_deduct_list_1", "string", context.getPackageName())));
			list2 = settings.getString("deduct_list_2", res.getString(res.getIdentifier("pref_deduct_list_2", "string", context.getPackageName())));
			list3 = settings.getString("deduct_list_3", res.getString(res.getIdentifier("pref_deduct_list_3", "string", context.getPackageName())));
			list4 = settings.getString("deduct_list_4", res.getString(res.getIdentifier("pref_deduct_list_4", "string", context.getPackageName())));
			list5 = settings.getString("deduct_list_5", res.getString(res.getIdentifier("pref_deduct_list_5", "string", context.getPackageName())));
			list6 = settings.getString("deduct_list_6", res.getString(res.getIdentifier("pref_deduct_list_6", "string", context.getPackageName())));
			list7 = settings.getString("deduct_list_7", res.getString(res.getIdentifier("pref_deduct_list_7", "string", context.getPackageName())));
			list8 = settings.getString("deduct_list_8", res.getString(res.getIdentifier("pref_deduct_list_8", "string", context.getPackageName())));
			list9 = settings.getString("deduct_list_9", res.getString(res.getIdentifier("pref_deduct_list_9", "string", context.getPackageName())));
			list10 = settings.getString("deduct_list_10", res.getString(res.getIdentifier("pref_deduct_list_10", "string", context.getPackageName())));
			list11 = settings.getString("deduct_list_11", res.getString(res.getIdentifier("pref_deduct_list_11", "string", context.getPackageName())));
			list12 = settings.getString("deduct_list_12", res.getString(res.getIdentifier("pref_deduct_list_12", "string", context.getPackageName())));

			// Created before parsing, so a bad value later on keeps the ranges already filled and
			// leaves later positions at 0.
			map = new SparseIntArray();
			// Example: bounds 4 and 7 map positions 1-3 to 0 points and 4-6 to 1 point.
			buildMap(1, Integer.valueOf(list1), 0);
			buildMap(Integer.valueOf(list1), Integer.valueOf(list2), 1);
			buildMap(Integer.valueOf(list2), Integer.valueOf(list3), 2);
			buildMap(Integer.valueOf(list3), Integer.valueOf(list4), 3);
			buildMap(Integer.valueOf(list4), Integer.valueOf(list5), 4);
			buildMap(Integer.valueOf(list5), Integer.valueOf(list6), 5);
			buildMap(Integer.valueOf(list6), Integer.valueOf(list7), 6);
			buildMap(Integer.valueOf(list7), Integer.valueOf(list8), 7);
			buildMap(Integer.valueOf(list8), Integer.valueOf(list9), 8);
			buildMap(Integer.valueOf(list9), Integer.valueOf(list10), 9);
			buildMap(Integer.valueOf(list10), Integer.valueOf(list11), 10);
			buildMap(Integer.valueOf(list11), Integer.valueOf(list12), 11);
			// The last range has no thirteenth bound, so it covers three positions: with list12 of
			// 30, positions 30-32 get 12.
			buildMap(Integer.valueOf(list12), Integer.valueOf(list12) + 3, 12);
		} catch (Exception e) {
			Log.e(Deductions.class.getSimpleName(), "Error: " + e.getMessage());
		}
	}

	private void buildMap(int start, int end, int points) {
		// The upper bound is exclusive; if end is not above start nothing is added, and
		// overlapping ranges are overwritten by later calls.
		for (int index = start; index < end; index++) {
			map.put(index, points);
		}
	}

	public int getDeductions(int savedPosition) {
		int deductionPoints = 0;
		try {
			if (map != null) {
				// SparseIntArray.get returns 0 for missing keys, for example position 0 or
				// anything past the last range.
				deductionPoints = map.get(savedPosition);
			}
		} catch (Exception e) {
			Log.e(Deductions.class.getSimpleName(), e.getMessage());
		}
		return deductionPoints;
	}
}
