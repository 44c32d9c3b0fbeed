package com.lanladex.roof.nas_config;

/**
 * A user with the access level given to him directly on a share.
 */
public class UserAccess {

	public User user;
	public Access access;

	public UserAccess() {
	}
}
