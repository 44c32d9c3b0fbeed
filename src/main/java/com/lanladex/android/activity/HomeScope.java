/*
 * Top-level areas a list screen can open, each with a fixed int id that travels in intents as
 * extra.scope.
 */
package com.lanladex.android.activity;

public enum HomeScope {
	MY_FILES_HOME (0),
	CONTACTS_HOME (1),
	GROUPS_HOME (2),
	DEVICES_HOME (3),
	DEVICES_FOLDER(4);
	
	
	HomeScope(int scopeId) {
		this.scopeId = scopeId;
	}
	
	private final int scopeId;
	
	public final int getId() {
		return scopeId;
	}
	
	/**
	 * Linear search by id; for example fromId(4) gives DEVICES_FOLDER, and an unknown id throws
	 * IllegalArgumentException.
	 */
	public static HomeScope fromId(int scopeId) {
		for (HomeScope s : values()) {
			if (s.scopeId == scopeId) {
				return s;
			}
		}
		throw new IllegalArgumentException("No matching scope for id="+scopeId+" found.");
	}
	
	
}
