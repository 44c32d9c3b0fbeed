/*
 * Action error kinds with codes 1 to 3, which fromCode maps back to constants.
 */
package com.lanladex.roof.nas_config;

import com.lanladex.roof.rpc.IRoofEnum;

/** Enumeration of possible actions errors
  */
public enum ActionsErrors implements IRoofEnum {
	ALREADYEXISTS(1),
	INVALIDREQUEST(2),
	CANTBEDONE(3),
	;

	private int code;

	private ActionsErrors(int code) { this.code = code; }

	@Override
	public final int getCode() { return this.code; }

	/**
	 * Codes start at 1, so fromCode(0) finds no constant and returns null.
	 */
	public static ActionsErrors fromCode(int code) {
		for (ActionsErrors e : ActionsErrors.values()) {
			if(e.getCode() == code) {
				return e;
			}
		}

		return null;
	}
}
