package com.lanladex.android.service;

/**
 * Startup status enumeration
 */
public enum ServiceState {
	/**
	 * Service not yet started.
	 */
	NOT_RUNNING,

	/**
	 * Startup in progress.
	 */
	STARTING,

	/**
	 * Service started, not logged in.
	 */
	STARTED,

	/**
	 * Node in the process of logging in.
	 */
	LOGGING_IN,

	/**
	 * Logged in.
	 */
	LOGGED_IN;

	/**
	 * @return a value indicating if this node is not running
	 */
	public final boolean isStopped() {
		return this == NOT_RUNNING;
	}

	/**
	 * @return a value indicating if the node has started, is logging in or is logged in
	 */
	public final boolean isActive() {
		// STARTING is neither stopped nor active.
		return this == STARTED || this == LOGGING_IN || this == LOGGED_IN;
	}
}
