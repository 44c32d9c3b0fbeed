/*
 * Subtype of TaskListener that adds no methods, so observers and listeners share one contract.
 */
package app.events;

public interface TaskObserver extends TaskListener {
	
}
