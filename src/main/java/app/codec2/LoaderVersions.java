/*
 * Reports the loader version as text: a platform setting wins, and otherwise the answer depends on
 * which loader classes can be loaded by name.
 */
package app.codec2;

import app.platform.PlatformSettings;

public final class LoaderVersions {

    public static String getLoaderVersion(PlatformSettings platformSettings) {

        String loaderVersion;
        loaderVersion = platformSettings.getSetting("loaderVersion");

        if (loaderVersion == null) {
            // Not set, try to detect the loader class instead
            try {
                Class<?> clazz = Class.forName("com.lanladex.loader3.Loader3");
                Object version = null;
                try {
                    // A missing or unreadable static field is ignored, leaving the class found but
                    // with no version text.
                    version = clazz.getField("LOADER_VERSION").get(null);
                } catch (Exception ignore) {
                }
                loaderVersion = version == null ? "Loader3 (version unkown)" : version.toString();
            } catch (Exception exception) {
                try {
                    // Reached only when the first class fails to load; if neither loads, the
                    // answer is "unknown".
                    Class.forName("com.lanladex.loader2.Loader2");
                    loaderVersion = "Loader2";
                } catch (Exception exc2) {
                    loaderVersion = "unknown";
                }
            }
        }
        return loaderVersion;
    }
}
