package app.platform;

import java.io.File;
import java.io.IOException;

/**
 * Returns settings that are dependent on the platform
 */
public interface PlatformSettings {
    File getDataDir();

    String getSetting(String key);

    void putSetting(String key, String value) throws IOException;

    File getTempDir();

    String getUserName();

    int getMaxThreads();

    OperatingSystem getOperatingSystem();
}
