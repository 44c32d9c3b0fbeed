package lifecycle;

/**
 * Something whose cached state can be dropped so that it is read again when next used.
 */
public interface Lifecycle {

	void refresh();
}
