package com.lanladex.roof.infos;

/**
 * What a device tells about itself.
 */
public class GeneralInfo {

	public String friendly_name;
	public String product_id;
	public String registration_id;
	public ProductType product_type;
	public OS os;

	public GeneralInfo() {
	}

	public final String getFriendly_name() {
		return friendly_name;
	}

	public final String getProduct_id() {
		return product_id;
	}

	public final String getRegistration_id() {
		return registration_id;
	}
}
