package async;

/**
 * Something that holds resources until it is stopped, such as a shutdown hook.
 */
public interface Stoppable {

	void stop();
}
