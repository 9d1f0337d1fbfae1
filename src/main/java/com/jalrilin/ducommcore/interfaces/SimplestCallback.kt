package com.jalrilin.ducommcore.interfaces

/**
 * Callback with no arguments; justSayMe carries no value to the listener.
 */
interface SimplestCallback {
    fun justSayMe()
}
