/*
 * Combines ListeningExecutorService with ScheduledExecutorService; declares no members of its own.
 */
package futures;

import java.util.concurrent.ScheduledExecutorService;

public interface ListeningScheduledExecutorService 
extends ListeningExecutorService, ScheduledExecutorService 
{
	
}
