/*
 * Holds a named, mutable list of CompetitorPosition entries; only the list reference is fixed.
 */
package com.alvaza.model;

import java.util.ArrayList;
import java.util.List;

public class CompetitorPositionGroup {
	public String groupName;
	public final List<CompetitorPosition> competitorPosition = new ArrayList<CompetitorPosition>();

	public CompetitorPositionGroup(String name) {
		this.groupName = name;
	}
}
