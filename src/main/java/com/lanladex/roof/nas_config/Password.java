package com.lanladex.roof.nas_config;

/**
 * A password sent to the device; it goes on the wire only through PasswordTemplate.
 */
public class Password {

	public String value;

	public Password() {
	}

	public Password(String value) {
		this.value = value;
	}
}
