package com.payu.crashlogger

import android.content.pm.PackageManager
import com.payu.crashlogger.cache.LogCache
import com.payu.crashlogger.network.HttpClient
import org.json.JSONObject
import kotlin.concurrent.withLock

/**
 * Posts one kept event to the Sentry store URL and key from the app's meta-data payu_sentry_url
 * and payu_sentry_key. An answer without Sentry's id puts the event back into the cache, so the
 * next start sends it again.
 */
class SendCrashLogTask(private val event: JSONObject) {

    fun run() {
        val context = CrashManager.appContext ?: return
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        val response = HttpClient.instance.post(
            metaData?.getString("payu_sentry_url"), event, -1, metaData?.getString("payu_sentry_key")
        )
        if (response?.has("id") != true) {
            CrashManager.lock.withLock {
                val cache = LogCache.getInstance(context)
                val logs = cache.getLogs()
                logs.put(event)
                cache.saveLogs(logs)
            }
        }
    }
}
