/*
 * Detects the host operating system and resolves the temp and data directories from system
 * properties, storing the results in static fields that other classes read. init must run before
 * those fields are used, and it echoes the build and environment details to stderr for diagnosis.
 */
package md.gov.stisc;

import java.io.File;

public final class Single {
    public static boolean isWindows = false;
    public static boolean isLinux = false;
    public static boolean isMac = false;
    public static String appDataDirectory;
    public static String appTempDir;


    private Single() {
    }

    /**
     * Sets at most one OS flag, chosen by the prefix of the lowercased os.name. An unrecognised
     * system leaves all three false, which checkVersion treats as unsupported. Flags are only ever
     * set to true, so a second call never clears one.
     */
    public static void init() {
        System.err.println("version=" + SetupVersion.localVersion);
        System.err.println("localTimestamp=" + SetupVersion.localTimeStamp);
        System.err.println("arch=" + System.getProperty("os.arch"));
        System.err.println("os.ver=" + System.getProperty("os.version"));
        String os = System.getProperty("os.name");
        System.err.println("os=" + os);
        String userHomeDir = System.getProperty("user.home");
        System.err.println("userHomeDir=" + userHomeDir);
        if (os != null && !os.isEmpty()) {
            os = os.toLowerCase();
            if (os.startsWith("windows")) {
                isWindows = true;
            } else if (os.startsWith("linux")) {
                isLinux = true;
            } else if (os.startsWith("mac")) {
                isMac = true;
            }
        }
        appTempDir = System.getProperty("MoldSign.TempDir");
        // An absent or empty property falls back to the user's home directory.
        if (appTempDir == null || appTempDir.isEmpty()) {
            appTempDir = userHomeDir;
        }
        System.err.println("appTempDir=" + appTempDir);
        appDataDirectory = System.getProperty("MoldSign.DataDir");
        if (appDataDirectory == null || appDataDirectory.isEmpty()) {
            appDataDirectory = userHomeDir;
        }
        // "Server" is appended even to a configured directory: for example, DataDir "/opt/x" on
        // Linux becomes "/opt/x/Server". The temp directory gets no suffix.
        appDataDirectory += File.separator + "Server";
        System.err.println("appDataDirectory=" + appDataDirectory);
    }
}
