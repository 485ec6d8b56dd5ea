package com.fenrorex.logger

import android.util.Log

/** The app's log, written to Android's log. */
object Logger {
    private const val TAG = "fenrorex"

    fun i(msg: String) {
        Log.i(TAG, msg)
    }
}
