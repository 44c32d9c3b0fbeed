package app.codec2;

public final class EmptyChecks {
	private EmptyChecks() {
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
