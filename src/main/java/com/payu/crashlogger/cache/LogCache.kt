/*
 * Keeps a JSON array of log entries as one string in private shared preferences and hands it back
 * once, because reading also clears it. Each access locks on the instance, and getInstance shares
 * a single instance.
 */
package com.payu.crashlogger.cache

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class LogCache(private val context: Context?) {
    private var mPref: SharedPreferences? = context?.getSharedPreferences(
        "PAYU_CRASHLYTICS_APP_PREF", Context.MODE_PRIVATE

    )
    var editor: SharedPreferences.Editor? = mPref?.edit()!!
    fun getLogs(): JSONArray {
        synchronized(this) {
            // get logs from the local field
            // if it's not empty
            val logsField = mPref?.getString(KEY_PAYU_LOGS, "")!!
            val payULogs = if (logsField.isNotEmpty()) {
                JSONArray(logsField)
            } else {
                JSONArray()
            }
            // delete logs
            putLogString("")

            return payULogs
        }
    }

    fun putLogString(value: String) {
        synchronized(this) {
            editor?.putString(KEY_PAYU_LOGS, value)
            editor?.apply()
        }
    }

    /**
     * Overwrites the whole stored value rather than appending, so entries missing from jsonArray
     * are dropped.
     */
    fun saveLogs(jsonArray: JSONArray) {
        synchronized(this) {
            val updatedLogsString = jsonArray.toString()
            putLogString(updatedLogsString)
        }
    }


    companion object {
        private const val KEY_PAYU_LOGS = "KEY_PAYU_LOGS"

        @Volatile
        private var instance: LogCache? = null

        fun getInstance(context: Context): LogCache {
            instance?.let { return it }
            synchronized(this) {
                // Only the first caller's context is kept, and later contexts are ignored.
                return instance ?: LogCache(context).also { instance = it }
            }
        }
    }
}
