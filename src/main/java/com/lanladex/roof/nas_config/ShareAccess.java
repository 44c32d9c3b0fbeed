package com.lanladex.roof.nas_config;

/**
 * A share with the access level that a user or group has to it.
 */
public class ShareAccess {

	public Share share;
	public Access access;

	public ShareAccess() {
	}
}
