/*
 * Holds process-wide switches: some are fixed from system properties when the class loads, others
 * are public mutable statics.
 */
package flags;

public final class Flags {

    /**
     * True unless the property equals "false" in any letter case, so an unset property means
     * production.
     */
    public static final boolean production = !"false".equalsIgnoreCase(System.getProperty("lanladex.production"));

    /** This flag is deprecated. */
    @Deprecated
    public static boolean deprecatedFlag = false;

    public static boolean enabledByDefault = true;

    public static final boolean developmentMode = true;

    public static final boolean alwaysOn() {
        return true;
    }

    public static boolean isTestFlagSet() {
        // True when lanladex.testflag is set to any value, or outside production.
        return System.getProperty("lanladex.testflag") != null || !production;
    }

    public static final boolean nonProduction = !production;

    public static boolean debugTrace = false;

    /** Business-group mode: folders keep their children in their own journaled record. */
    public static boolean BUSINESS_GROUP = false;
    public static boolean slowMode = false;

    public static boolean verbose = false;

    public static final String network = System.getProperty("network", "production");

    /**
     * True whenever the useOneChunk property is present, whatever its value.
     */
    public static final boolean oneChunk = System.getProperty("useOneChunk") != null;

    public static boolean isNonProduction() {
        return !production;
    }

}
