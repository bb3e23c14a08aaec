package com.alvaza.help;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Help entries, listed in order and mapped by id.
 */
public class HelpContent {

	/**
	 * All help items, in display order.
	 */
	public static List<HelpItem> ITEMS = new ArrayList<HelpItem>();

	/**
	 * Help items by ID.
	 */
	public static Map<String, HelpItem> ITEM_MAP = new HashMap<String, HelpItem>();

	static {
		// Add about item
		addItem(new HelpItem("1", "help_about_title", "help_about_content"));

		// Add register item
		addItem(new HelpItem("2", "help_register_title", "help_register_content"));

		// Add result item
		addItem(new HelpItem("3", "help_result_title", "help_result_content"));
	}

	/**
	 * Keeps ITEMS and ITEM_MAP in step. A repeated id replaces the map entry but leaves both items
	 * in the list.
	 */
	private static void addItem(HelpItem item) {
		ITEMS.add(item);
		ITEM_MAP.put(item.id, item);
	}

	/**
	 * A help entry with its title and content.
	 */
	public static class HelpItem {
		public String id;
		public String content;
		public String title;

		/**
		 * Title and content are stored exactly as passed, which here are key names such as
		 * "help_about_title" rather than display text.
		 */
		public HelpItem(String id, String title, String content) {
			this.id = id;
			Log.d("help",title);
			Log.d("help",content);
			this.title = title;
			this.content = content;
		}

		/**
		 * Returns the title so that a list adapter shows it as the row label.
		 */
		@Override
		public String toString() {
			return title;
		}
	}
}
