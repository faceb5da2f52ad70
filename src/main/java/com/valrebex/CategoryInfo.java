package com.valrebex;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoryInfo implements Typed, Serializable {

	private static final long serialVersionUID = 1;
	/**
	 * Sentinel ids: the fixed row id of the uncategorized category, and the All items row.
	 */
	public static final long UNCATEGORIZED_ID = -1;
	public static final long ALL_ITEMS_ID = -2;

	public long id;
	public String name;
	public String tag;
	public boolean expanded;
	public ArrayList<FeedInfo> feeds = new ArrayList<>();

	@Override
	public int getType() {
		// Type code 1 marks a category; FeedInfo reports 0.
		return 1;
	}

	public boolean isAllItems() {
		return id == ALL_ITEMS_ID;
	}

	public boolean isUncategorized() {
		return id == UNCATEGORIZED_ID;
	}

	public String toString() {
		return name != null ? name : "";
	}
}
