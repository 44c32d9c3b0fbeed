package com.lanladex.roof.nas_config;

/**
 * A group of device users.
 */
public class Group {

	public int id;
	public String name;
	public String description;

	public Group() {
	}
}
