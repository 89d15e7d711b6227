/*
 * Reads the running Java major version once, at class load, from the java.version property,
 * accepting both the "1.x" and the plain-major formats.
 */
package userx;

public class JavaVersion {

    private static final int javaMajorVersion = parseMajorVersion();

    private static int parseMajorVersion() {
        String[] components = System.getProperty("java.version").split("[._]");
        int major = Integer.parseInt(components[0]);
        // For example, "1.8.0_292" splits into 1, 8, 0 and 292 and gives 8, while "11.0.2" gives
        // 11.
        if (major == 1 && components.length > 1) {
            return Integer.parseInt(components[1]);
        }
        return major;
    }

    public static int getJavaMajorVersion() {
        return javaMajorVersion;
    }

    public static boolean isJava9OrLater() {
        if (javaMajorVersion >= 9) {
            return true;
        }
        return false;
    }
}
