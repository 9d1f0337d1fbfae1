/*
 * Callback that receives one value; contravariant T lets broader handlers fill narrower slots.
 */
package com.jalrilin.ducommcore.interfaces

fun interface SimpleCallback<in T> {
    fun callback(obj: T)
}
