/*
 * Connection states whose toString returns a display label.
 */
package app.status;

public enum OnlineState {
	CONNECTING("Connecting"), OFFLINE("Offline"), ONLINE("Online");

	OnlineState(final String label) {
		this.label = label;
	}
	private String label;

	@Override
	public final String toString() {
		return label;
	}
}
