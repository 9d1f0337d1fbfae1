package com.jalrilin.ducommcore.interfaces

/**
 * Callback with no arguments; onDone carries no value to the listener.
 */
interface SimplestCallback {
    fun onDone()
}
