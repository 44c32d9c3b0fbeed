package com.lanladex.roof.nas_config;

/**
 * Sort order of a listing: the field to sort on and its direction.
 */
public class Ordering {

	public String field;
	public boolean ascending;

	public Ordering() {
	}

	public Ordering(String field, boolean ascending) {
		this.field = field;
		this.ascending = ascending;
	}
}
