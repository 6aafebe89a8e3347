/*
 * Adapts a Kotlin function to the Task success-listener interface. A failed task never reaches it.
 */
package listeners

import com.google.android.gms.tasks.OnSuccessListener

/**
 * Hands a task's result to fn, whatever the action.
 */
class SuccessListener<T>(private val fn: (T) -> Unit, action: Int) : OnSuccessListener<T> {
    override fun onSuccess(result: T) {
        fn(result)
    }
}
