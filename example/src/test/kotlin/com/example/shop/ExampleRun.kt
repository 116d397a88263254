/*
 * Crashes a background checkout, then reruns onCreate and waits for CrashManager's coroutines,
 * printing the kept-crash count after each step.
 */
package com.example.shop

import com.payu.crashlogger.CrashManager
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Robolectric hosts the example app: a crash at its first start, the send at its second. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun crashThenStartAgain() {
        val app = RuntimeEnvironment.getApplication() as ShopApp
        println("first start: checking out an empty cart")
        // Joining lets the crashing thread finish its uncaught-exception handling before the count
        // is read.
        app.checkoutInBackground(emptyList()).join()
        println("crashes kept: " + kept(app))

        println("second start: init sends the kept crash")
        app.onCreate()
        // Joins every child job of the scope, so any sending has finished before the recount.
        runBlocking { CrashManager.scope.coroutineContext.job.children.toList().joinAll() }
        println("crashes kept after sending: " + kept(app))
    }

    /**
     * A missing or empty preference is read as an empty array, giving 0.
     */
    private fun kept(app: ShopApp) =
        JSONArray(app.getSharedPreferences("PAYU_CRASHLYTICS_APP_PREF", 0).getString("KEY_PAYU_LOGS", "")!!.ifEmpty { "[]" }).length()
}
