package com.lanladex.roof.nas_config;

/**
 * The id of a cloud account linked to a device user.
 */
public class BWLanladexID {

	public byte[] id;

	public BWLanladexID() {
	}
}
