/*
 * Lazily builds one T from the argument of the first getInstance call, using double-checked
 * locking on a volatile field; later calls return that same instance and ignore their argument.
 */
package com.seltaria.driver.utils

open class SingletonHolderWithContext<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val checkInstance = instance
        if (checkInstance != null) {
            return checkInstance
        }

        return synchronized(this) {
            val checkinstanceagain = instance
            if (checkinstanceagain != null) {
                checkinstanceagain
            } else {
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
