package util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Runs each command on the main thread.
 */
class MainExecutor private constructor() : Executor {
    override fun execute(command: Runnable) {
        Handler(Looper.getMainLooper()).post(command)
    }

    companion object {
        @JvmField
        val instance = MainExecutor()
    }
}
