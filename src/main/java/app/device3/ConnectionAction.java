/*
 * Single-method action run with no arguments and no result.
 */
package app.device3;

public interface ConnectionAction {
	void execute();

}
