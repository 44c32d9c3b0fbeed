package support;

/**
 * The checks of {@link Checks} under the name the futures use.
 */
public final class Preconditions extends Checks {

	private Preconditions() {
	}
}
