/*
 * Supplies an item store, a RoofService settings object and a task executor.
 */
package app.device3;

import keystore.ItemStore;
import pool.TaskExecutor;

public interface ServiceContext {

	ItemStore getStorage();

	RoofService getSettings();

	TaskExecutor getScheduler();

}
