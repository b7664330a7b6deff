package com.obvilio.engine;

/**
 * Fixed point with 10 fraction bits, as used for every position and speed.
 */
public final class Fixed {
	public static final int unit = 1 << 10;

	private Fixed() {
	}
}
