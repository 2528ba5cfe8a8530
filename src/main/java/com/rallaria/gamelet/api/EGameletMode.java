package com.rallaria.gamelet.api;

public enum EGameletMode {
	/**
	 * Apps opened through the JS SDK.
	 */
	Gamelet,
	/**
	 * Views created and loaded by the caller, behind the licence check.
	 */
	Standalone,
}
