/*
 * Writes debug-level messages to the Android log under one fixed tag.
 */
package net.torrario.avg.mml_gp;

import android.util.Log;

public class LogUtil {
    private static final String Tag = "mml_gp";

    public static void log(String message) {
        Log.d(Tag, message);
    }
}
