/*
 * Keeps pending crash logs as one JSON array string in private shared preferences, reached through
 * a lazily created single instance. saveLogs overwrites the stored array, and takeLogs reads,
 * parses and then blanks it. Both hold the instance lock, so a read-and-clear cannot interleave
 * with a write.
 */
package com.payu.crashlogger.cache

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

internal class CrashLogStore(context: Context) {

    companion object {
        private const val PREF_STORE_NAME = "PAYU_CRASHLYTICS_APP_PREF"
        private const val PREF_LIBRARY_EVENT = "KEY_PAYU_LOGS"

        @Volatile
        private var instance: CrashLogStore? = null

        /**
         * Uses double-checked locking on the volatile field. Any exception while building the
         * store returns null and leaves instance unset, so a later call tries again.
         */
        fun getInstance(context: Context): CrashLogStore? {
            return try {
                instance ?: synchronized(this) {
                    instance
                        ?: CrashLogStore(context).also { instance = it }
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    private val preferences: SharedPreferences? = context.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE)
    /**
     * One editor is created here and reused by every writeLogs call.
     */
    private val editor = preferences?.edit()


    fun takeLogs(): JSONArray? {
        synchronized(this) {

            var logs = JSONArray()

            val result = try {
                preferences?.getString(PREF_LIBRARY_EVENT, "")
                ?: ""
            } catch (e: Exception) {
                preferences?.edit()?.clear()?.apply()
                ""
            }

            if (result.isNotEmpty()) {
                logs = try {
                    JSONArray(result)
                } catch (e: Exception) {
                    // Unparseable text returns null here, before the clear below, so the stored
                    // string is left as it was.
                    return null
                }
            }

            // Blanking after a successful read means each stored array is handed out once.
            writeLogs("")

            return logs
        }
    }

    fun saveLogs(jsonArray: JSONArray) {
        synchronized(this) {
            writeLogs(jsonArray.toString())
        }
    }

    private fun writeLogs(result: String): Boolean? {
        return editor?.run {
            putString(PREF_LIBRARY_EVENT, result)
            // commit writes synchronously and reports success. The whole call gives null when
            // preferences was null.
            commit()
        }
    }

}
