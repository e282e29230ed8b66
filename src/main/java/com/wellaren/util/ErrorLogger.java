/*
 * Sends a caught exception to the Android error log under the tag ErrorLogger.
 */
package com.wellaren.util;

import android.util.Log;

/**
 * Writes caught errors to the Android log.
 */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void log(final Exception ex) {
        // String.valueOf turns a null message into the text "null".
        Log.e("ErrorLogger", String.valueOf(ex.getMessage()), ex);
    }
}
