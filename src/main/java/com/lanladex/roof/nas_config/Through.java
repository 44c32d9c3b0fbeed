package com.lanladex.roof.nas_config;

import com.lanladex.roof.rpc.IRoofEnum;

public enum Through implements IRoofEnum {

	/// An annotation meaning that the share is given directly to the user
	DIRECT(1) ,
	/// An annotation meaning that the share is given through the user's group
	GROUP(2) ,
	/// An annotation meaning that the share is a public one
	PUBLIC(3);

	private int code;

	private Through(int code) {
		this.code = code;
	}

	@Override
	public final int getCode() {
		return code;
	}
	
	/**
	 * Returns null for any code other than 1, 2 or 3, including 0, so callers must check.
	 */
	public static Through fromCode(int code) {
		for (Through m : values()) {
			if (m.getCode() == code) {
				return m;
			}
		}
		return null;
	}

}
