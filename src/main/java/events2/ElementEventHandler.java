/*
 * Callback for ElementEvents; the dispatchers call it only for GroupRoom items.
 */
package events2;

public interface ElementEventHandler
{
	void handle(ElementEvent item);
}
