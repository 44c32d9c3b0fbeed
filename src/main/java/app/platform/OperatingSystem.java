/*
 * Platforms the application tells apart, with detect mapping the os.name system property onto
 * them.
 */
package app.platform;

/**
 * Contains different kinds of operating systems
 */
public enum OperatingSystem {
    VISTA,
    XP,
    OSX,
    LINUX;

    public static OperatingSystem detect() {
        String os = System.getProperty("os.name").toLowerCase();

        OperatingSystem detectedOs;

        if (os.contains("windows")) {
            // Matched on the lowercased name: "windows 7" gives VISTA, "windows xp" gives XP, and
            // a name without "windows" or "os x" gives LINUX.
            if (os.contains("vista") || os.contains("7")) {
                detectedOs = VISTA;
            } else {
                detectedOs = XP;
            }
        } else if (os.contains("os x")) {
            detectedOs = OSX;
        } else {
            // assume linux/other unix
            detectedOs = LINUX;
        }

        return detectedOs;
    }

}
