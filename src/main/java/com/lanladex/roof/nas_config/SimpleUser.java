package com.lanladex.roof.nas_config;

/**
 * A device user account: its id and login.
 */
public class SimpleUser {

	public int id;
	public String login;

	public SimpleUser() {
	}

	public final String getLogin() {
		return login;
	}
}
