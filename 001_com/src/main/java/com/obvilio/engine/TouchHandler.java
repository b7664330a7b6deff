/*
 * Lazily creates and returns one shared TouchHandler, which holds no state.
 */
package com.obvilio.engine;

public final class TouchHandler {
	private static TouchHandler instance;

	private TouchHandler() {
	}

	public final static TouchHandler getInstance() {
		if (instance == null)
			return instance = new TouchHandler();
		else
			return instance;
	}

}
