package com.obvilio.engine;

/**
 * The unit the level data counts ranges in: one map cell, 16 pixels.
 */
public final class Fixed {
	public static final int unit = 16;

	private Fixed() {
	}
}
