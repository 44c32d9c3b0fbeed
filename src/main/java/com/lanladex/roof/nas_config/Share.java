package com.lanladex.roof.nas_config;

/**
 * A share of the device: a folder that users and groups are given access to.
 */
public class Share {

	public int id;
	public String name;
	public String description;
	public boolean publicShare;

	public Share() {
	}

	public final String getName() {
		return name;
	}
}
