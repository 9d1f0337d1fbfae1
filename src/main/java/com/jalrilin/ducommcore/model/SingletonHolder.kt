/*
 * Lazily builds one shared instance from a creator lambda, using double-checked locking on the
 * holder.
 */
package com.jalrilin.ducommcore.model

open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) return i

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) i2
            else {
                // The arg of later calls is ignored, and creator is then dropped so its captured
                // state can be released.
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
