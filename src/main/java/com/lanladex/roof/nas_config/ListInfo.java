package com.lanladex.roof.nas_config;

import java.util.Map;

/**
 * Window and filters of a listing request: how many entries from which offset, search terms by field, and the order.
 */
public class ListInfo {

	public int count;
	public int offset;
	public Map<String, String> search;
	public Ordering ordering;

	public ListInfo() {
	}

	public ListInfo(int count, int offset, Map<String, String> search, Ordering ordering) {
		this.count = count;
		this.offset = offset;
		this.search = search;
		this.ordering = ordering;
	}

	public final Map<String, String> getSearch() {
		return search;
	}
}
