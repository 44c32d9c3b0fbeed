/*
 * Handles a connection change after the delay set in setConnected. It clears restartScheduled so
 * later changes can schedule again, then restarts a running discovery engine. In the connected
 * state it also clears storage, waits for the claimed and local updates and adds a shutdown hook.
 * It then notifies every connection listener. If no engine is running, only the flag is cleared.
 */
package app.device3;

import app2.AppLifecycle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

final class ConnectionChangeTask implements Runnable
{
    /**
     * Weak keys let a disposed manager be collected, and the synchronized wrapper allows add from
     * several task threads.
     */
    private static final Set<DiscoveryManager2> HOOKED_MANAGERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<DiscoveryManager2, Boolean>()));

    final DiscoveryManager2 manager;

    ConnectionChangeTask(DiscoveryManager2 manager) {
        this.manager = manager;
    }

    @Override
    public final void run()
    {
        // Cleared first, so a setConnected call during this run schedules a fresh task rather than
        // being lost.
        manager.restartScheduled.set(false);

        DiscoveryManager2.LOG.debug("asyncConnectionChanged(). discoveryManager==null:" + (manager.discoveryManager == null)
                + ". connected: " + manager.connected);

        if (manager.discoveryManager != null && manager.discoveryManager.isRunning())
        {

            DiscoveryManager2.LOG.debug("restarting discovery. connected: " + manager.connected);

            manager.discoveryManager.restart();

            if (manager.connected)
            {
                manager.getStorage().clear();

                try
                {
                    // Blocks until the claimed update finishes, then until the local refresh
                    // finishes; refresh may return null when it never submitted a task.
                    manager.updateClaimedDevices().get();

                    {
                        Future<?> updateTask = manager.refresh();
                        if (updateTask != null)
                        {
                            updateTask.get();
                        }
                    }

                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    // A failed update is logged and the shutdown hook and listener notification
                    // still follow.
                    DiscoveryManager2.LOG.error("Could not update devices.", e);
                }
                // A stop hook is added once per manager, on the first connect.
                if (HOOKED_MANAGERS.add(manager))
                {
                    AppLifecycle.getInstance().addShutdownHook(new DiscoveryStopListener(manager));
                }

            }

            // Listeners are told about the change even when disconnected, after the restart.
            manager.connectionListeners.dispatch(new ConnectionListenerNotifier(manager));

        }
    }
}
