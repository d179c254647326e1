// Stand-in for Play services' Task, which no registry here serves: a finished task holding the
// result or the failure, as the text recognition stand-in answers at once.
package com.google.android.gms.tasks

class Task<T> internal constructor(internal val result: T?, internal val exception: Exception?)

object Tasks {
    @JvmStatic
    fun <T> forResult(result: T): Task<T> = Task(result, null)

    @JvmStatic
    fun <T> forException(exception: Exception): Task<T> = Task(null, exception)

    /** Gives the result, or throws ExecutionException around the failure. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> await(task: Task<T>): T =
        task.exception?.let { throw java.util.concurrent.ExecutionException(it) } ?: task.result as T
}
