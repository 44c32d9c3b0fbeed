package com.lanladex.roof.fileio;

import com.lanladex.roof.rpc.IRoofEnum;

public enum ModeOpen implements IRoofEnum {
	READ(1),
	WRITE(2),
	BINARY_READ(3),
	BINARY_WRITE(4);
	
	private int code;
	
	ModeOpen(int code) {
		this.code = code;
	}
	
	@Override
	public final int getCode() {
		return code;
	}
	
	/**
	 * Return the mode open corresponding to the code or null
	 * @param c the code
	 * @return the equivalent mode
	 */
	public static ModeOpen fromCode(int c) {
		for(ModeOpen modeOpen : values())
			if (modeOpen.getCode() == c) return modeOpen;
		// Any code outside 1 to 4, such as 0, falls through to null instead of throwing.
		return null;
	}
}
