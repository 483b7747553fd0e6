// Stand-in for the scale SDK's jp.co.synonor.comm.ble.util.Checks.
package jp.co.synonor.comm.ble.util;

public final class Checks {
    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message == null ? "check failed" : message);
        }
    }
}
