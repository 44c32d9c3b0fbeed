package lifecycle;

/**
 * A source of items that holds something open until it is closed; closing does not fail.
 */
public interface Closeable {

	void close();
}
