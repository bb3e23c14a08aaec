/*
 * Named holder for a mutable list of child name strings.
 */
package com.alvaza.model;

import java.util.ArrayList;
import java.util.List;

public class Category {
	public String name;
	public final List<String> children = new ArrayList<String>();

	public Category(String name) {
		this.name = name;
	}
}
