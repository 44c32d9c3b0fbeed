/*
 * Type-parameterized marker interface with no methods; Subscription holds one instance.
 */
package events;

public interface Listener <D> {
}
