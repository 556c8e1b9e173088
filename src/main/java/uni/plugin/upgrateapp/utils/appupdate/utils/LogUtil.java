/*
 * A logging wrapper with one static on/off switch that controls every method at once for all
 * callers; logging is on by default. The e overloads turn numbers and booleans into text with
 * String.valueOf before writing them at error level, and d and i write strings at debug and info
 * level.
 */
package uni.plugin.upgrateapp.utils.appupdate.utils;

import android.util.Log;

public final class LogUtil {

    private static boolean loggingEnabled = true;

    public static void enable(boolean enable) {
        loggingEnabled = enable;
    }

    public static void e(String label, String error) {
        if (loggingEnabled) {
            Log.e(label, error);
        }
    }

    public static void e(String label, int error) {
        if (loggingEnabled) {
            Log.e(label, String.valueOf(error));
        }
    }

    public static void e(String label, float error) {
        if (loggingEnabled) {
            Log.e(label, String.valueOf(error));
        }
    }

    /**
     * This overload takes a boxed Long, so a null argument is logged as the text "null".
     */
    public static void e(String label, Long error) {
        if (loggingEnabled) {
            Log.e(label, String.valueOf(error));
        }
    }

    public static void e(String label, double error) {
        if (loggingEnabled) {
            Log.e(label, String.valueOf(error));
        }
    }

    public static void e(String label, boolean error) {
        if (loggingEnabled) {
            Log.e(label, String.valueOf(error));
        }
    }

    public static void d(String label, String debug) {
        if (loggingEnabled) {
            Log.d(label, debug);
        }
    }

    public static void i(String label, String info) {
        if (loggingEnabled) {
            Log.i(label, info);
        }
    }
}
