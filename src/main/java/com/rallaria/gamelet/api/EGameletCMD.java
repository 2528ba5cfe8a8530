package com.rallaria.gamelet.api;

/**
 * Commands exchanged with the JS SDK in the "cmd" field of a message. S2E: from the SDK to the
 * entry; G: from the game.
 */
public enum EGameletCMD {
	/**
	 * Stands for any value not listed here, so a switch on fromValue's result reaches its default
	 * branch.
	 */
	Unknown(-1),
	S2E_SDK_INITIALIZED(1),
	S2E_ON_CGI_PROCESS_COMPLETE(2),
	G_SEND_MESSAGE_TO_APP(3);

	private final int value;

	private EGameletCMD(final int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static EGameletCMD fromValue(int value) {
		for (EGameletCMD cmd : values()) {
			if (cmd.value == value) {
				return cmd;
			}
		}
		return Unknown;
	}
}
