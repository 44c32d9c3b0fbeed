package com.lanladex.roof.nas_config;

/**
 * A device user account with its details and the linked cloud account.
 */
public class User {

	public int id;
	public String login;
	public String name;
	public String email;
	public boolean admin;
	public String lanladexName;
	public BWLanladexID lanladexId;

	public User() {
	}
}
