package com.lanladex.roof.nas_config;

/**
 * A user with the access level he has to a share and how it is given.
 */
public class UserAccessThrough {

	public User user;
	public Access access;
	public Through through;

	public UserAccessThrough() {
	}
}
