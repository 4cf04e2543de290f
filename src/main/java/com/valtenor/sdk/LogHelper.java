/*
 * Static logging helpers that send a message to Android's log only when BCLogManager's level for
 * the caller's tag is high enough. warn, debug and info need levels 1, 2 and 3 and write under
 * tags with different prefixes. trace, error and verbose discard their input.
 */
package com.valtenor.sdk;

import android.util.Log;

class LogHelper {

    private static String[] tags = new String[]{};

    static class Logger {

        /**
         * The tag is mapped to a log type, and that type to a level. A message passes when the
         * level is at least the one asked for: with level 2, warn and debug print but info does
         * not.
         */
        private static boolean isLoggable(String tag, int level) {

            int logType = BCLogManager.getInstance().getLogTypeForClass(tag);
            int typeLevel = BCLogManager.getInstance().getLogLevelForType(logType);
            return typeLevel >= level;
        }

        public static void trace(String tag, String format, Object... args) {
            //no-op
        }

        public static void warn(String tag, String format, Object... args) {
            if (isLoggable(tag, 1)) {
                // Formatting happens only after the level check, so filtered calls never build
                // their string.
                String message = String.format(format, args);
                Log.w("ValteNorLess_" + tag, message);
            }
        }

        public static void error(String tag, String format, Object... args) {
            //no-op
        }

        public static void info(String tag, String format, Object... args) {
            if (isLoggable(tag, 3)) {
                String message = String.format(format, args);
                Log.i("ValteNorMore_" + tag, message);
            }
        }

        public static void verbose(String tag, String format, Object... args) {
            //no-op
        }

        public static void debug(String tag, String format, Object... args) {
            if (isLoggable(tag, 2)) {
                String message = String.format(format, args);
                Log.d("ValteNorMedium_" + tag, message);
            }
        }
    }
}
