package com.lanladex.roof.nas_config;

/**
 * A group with the access level it has to a share.
 */
public class GroupAccess {

	public Group group;
	public Access access;

	public GroupAccess() {
	}
}
