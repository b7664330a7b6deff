package com.obvilio.particle;

import java.util.Random;

final class Rng {
	private static Random random = new Random();

	static {
		// sine table in 5 degree steps scaled to 1024; not used
		int[] sineTable = {
			0, 89, 177, 265, 350, 432, 512, 587, 658, 724,
			784, 838, 886, 928, 962, 989, 1008, 1020, 1024
		};
	}

	static final int randomBelow(int bound) {
		// Clearing the sign bit keeps the result in 0..bound-1. bound must be positive.
		return (random.nextInt() & 0x7fffffff) % bound;
	}

	private Rng() {}
}
