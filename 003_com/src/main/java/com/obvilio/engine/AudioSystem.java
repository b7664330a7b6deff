package com.obvilio.engine;

/**
 * Stand-in for the handset's audio service: the game calls stopAll before it starts or stops its
 * own MIDI player. MIDP has no such call, so this one does nothing.
 */
public final class AudioSystem {

	private AudioSystem() {
	}

	public static void stopAll() {
	}
}
