/*
 * Gates Android log output by one process-wide level: setDebugLevel stores it in a static field,
 * and each log method writes only when that level is its own kind or ALL.
 */
package pax.ecr.protocol.api;

import android.util.Log;

public class DebugLog {

    /**
     * Levels act as exact matches, not thresholds: W passes warnings but not errors, and NONE
     * passes nothing.
     */
    public enum DebugLevel { DEBUG_LEVEL_NONE, DEBUG_LEVEL_ALL, DEBUG_LEVEL_D, DEBUG_LEVEL_W, DEBUG_LEVEL_E }
    /**
     * Defaults to ALL, so every message is logged until setDebugLevel is called.
     */
    private static DebugLevel currentLevel = DebugLevel.DEBUG_LEVEL_ALL;

    public static void setDebugLevel(DebugLevel level) {
        currentLevel = level;
    }

    static void logDebug(String tag, String message) {
        if ((currentLevel == DebugLevel.DEBUG_LEVEL_D) || (currentLevel == DebugLevel.DEBUG_LEVEL_ALL)) {
            Log.d(tag, message);
        }
    }

    static void logWarn(String tag, String message) {
        if ((currentLevel == DebugLevel.DEBUG_LEVEL_W) || (currentLevel == DebugLevel.DEBUG_LEVEL_ALL)) {
            Log.w(tag, message);
        }
    }

    static void logError(String tag, String message) {
        if ((currentLevel == DebugLevel.DEBUG_LEVEL_E) || (currentLevel == DebugLevel.DEBUG_LEVEL_ALL)) {
            Log.e(tag, message);
        }
    }
}
