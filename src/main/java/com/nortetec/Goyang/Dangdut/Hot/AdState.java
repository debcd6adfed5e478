package com.nortetec.Goyang.Dangdut.Hot;

/**
 * The states of an ad presentation that InterstitialHelperBase compares.
 */
public final class AdState {
	/**
	 * Plain int constants compared with ==; each value is distinct.
	 */
	public static final int READY = 1;
	public static final int SHOWING = 2;
	public static final int CLOSED = 3;
	public static final int FAILED = 4;

	private AdState() {
	}
}
