package com.bribera.topringtonenokiajadul;

/**
 * When an interstitial runs the action that waits for it.
 */
final class ActionTiming {

	private ActionTiming() {
	}

	static final int BEFORE_SHOW = 0;
	static final int AFTER_SHOW = 1;
	static final int ON_FINISH = 2;
	static final int ON_FINISH_OR_FAIL = 3;
}
