package app.upload2;

import listeners.FolderManager;

/**
 * What the uploads status section reads from the upload manager.
 */
public interface UploadCoordinator {

  FolderManager getRouter();
}
