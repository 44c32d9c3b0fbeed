package app.platform;

import java.io.File;

/**
 * Returns settings that are dependent on the platform
 */
public interface PlatformSettings {
    File getDataDir();

    String getSetting(String key);

    void putSetting(String key, String value);

    File getTempDir();

    String getUserName();

    int getMaxThreads();

    OperatingSystem getOperatingSystem();
}
