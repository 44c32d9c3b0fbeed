/*
 * Defines a fixed set of states, each tied to an int code; writeTo puts the code into a ByteBuffer
 * and readFrom maps a code read back to its constant, while two static arrays group the terminal
 * and notification states.
 */
package consumer;

import java.nio.ByteBuffer;

public enum ConsumerState {
	INITIAL_SUSPICTION(100),
	NOTIFY_CONSUMER_ABOUT_EVENT(200),
	CONSUMER_NOTIFIED(300),
	BLOCK_CONSUMER_ACCOUT(400),
	CONSUMER_ACCOUT_BLOCKED(500),
	TERMINAL_CONDITION(600),
	TERMINAL_USER_WAS_DELETED(601);

	private static ConsumerState[] notifyStates;

	private static ConsumerState[] terminalStates;

	private final int COA_code;

	static {
		// terminalStates holds the two constants coded 600 and 601; notifyStates holds only the
		// constant coded 200.
		ConsumerState.terminalStates = new ConsumerState[] {
				ConsumerState.TERMINAL_CONDITION,
				ConsumerState.TERMINAL_USER_WAS_DELETED
		};

		ConsumerState.notifyStates = new ConsumerState[] {
				ConsumerState.NOTIFY_CONSUMER_ABOUT_EVENT
		};
	}

	private ConsumerState(final int code) {
		this.COA_code = code;
	}

	/**
	 * Writes the code as a four-byte int in the buffer's byte order, so readFrom must read it back
	 * with the same order.
	 */
	public final void writeTo(final ByteBuffer buf) {
		buf.putInt(this.COA_code);
	}

	/**
	 * @return the state with the code read from the buffer, or null for an unknown code
	 */
	public static ConsumerState readFrom(final ByteBuffer buf) {
		// The four bytes are consumed even when no constant matches, so the caller's position
		// moves past the code either way.
		final int code = buf.getInt();
		for (ConsumerState cs : ConsumerState.values())
			if(cs.COA_code == code)
				return cs;

		return null;
	}

}
