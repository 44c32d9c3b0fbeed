package app;

import app.platform.PlatformSettings;
import storage.DataDirectory;
import storage.SettingsStore;

/**
 * Context to access the application info, the settings and the data directory.
 */
public interface AppContext {


  /**
   * Read-only accessors; AppContexts hands out the shared instance.
   */
  PlatformSettings getAppInfo();

  SettingsStore getSettings();

  DataDirectory getDataDirectory();
}
