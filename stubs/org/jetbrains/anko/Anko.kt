/*
 * Stand-in for the parts of Anko (not served by any registry) that the app calls: doAsync with
 * uiThread, and startActivity<T>() on a Context.
 */
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val receiver: T)

private val backgroundExecutor = Executors.newSingleThreadExecutor()

/**
 * Runs task on a background thread; tasks run one at a time, in the order given.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(this)
    return backgroundExecutor.submit<Unit> { context.task() }
}

/**
 * Runs f with the doAsync receiver on the main thread.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean =
        Handler(Looper.getMainLooper()).post { f(receiver) }

inline fun <reified T : Activity> Context.startActivity() = startActivity(Intent(this, T::class.java))
