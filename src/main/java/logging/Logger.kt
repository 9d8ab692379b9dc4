/*
 * Logs messages at four levels under one fixed tag; the overloads that take an exception also log
 * its stack trace.
 */
package logging

import android.util.Log

/**
 * The project's one logger, over android.util.Log.
 */
object Logger {

    private const val TAG = "Beacon"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun warn(exception: Throwable?, message: String) {
        Log.w(TAG, message, exception)
    }

    fun error(exception: Throwable?, message: String) {
        Log.e(TAG, message, exception)
    }
}
