package app.access;

/**
 * Something whose id a password verifier is derived with.
 */
public interface BlockSource {

	String getId();
}
