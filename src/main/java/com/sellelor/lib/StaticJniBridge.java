package com.sellelor.lib;

/**
 * Stuff that's supposed to be called as part of static JNI only.
 */
public final class StaticJniBridge {

	private StaticJniBridge() {
	}

	/**
	 * Has an empty body; calls have no effect.
	 */
	public static void passCheckpoint(String name) {
	}
}
