package com.rallaria.gamelet.api;

public enum EGameletEnvironment {
	/**
	 * The value is the key of this environment in config.json's general.serverConfig, e.g. "1".
	 */
	Product(1),
	Test(2);

	private final int value;

	private EGameletEnvironment(final int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
