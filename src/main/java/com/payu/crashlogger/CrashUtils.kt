package com.payu.crashlogger

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.payu.crashlogger.request.Device
import com.payu.crashlogger.request.ExceptionValue
import com.payu.crashlogger.request.Os
import com.payu.crashlogger.request.ThreadInfo
import java.util.Locale

/**
 * Collects the exception chain, ids, threads, OS and device details that CrashManager puts into
 * an event.
 */
object CrashUtils {

    /**
     * One entry per throwable of the cause chain, each at most once, so a cause cycle ends the
     * walk. A SkipStackException adds an entry built without throwable or thread and ends it too.
     */
    fun getExceptionEntries(throwable: Throwable?): List<ExceptionValue> {
        val entries = ArrayList<ExceptionValue>()
        val seen = HashSet<Throwable>()
        var current = throwable
        while (current != null && seen.add(current)) {
            if (current is SkipStackException) {
                entries.add(CrashLogHelper.buildExceptionInfo(null, null))
                break
            }
            entries.add(CrashLogHelper.buildExceptionInfo(current, Thread.currentThread()))
            current = current.cause
        }
        return entries
    }

    /** The app's meta-data io.sentry.uuid.<source>, or null when it has none. */
    fun getProguardUuid(context: Context?, source: String?): String? {
        return try {
            context?.packageManager?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                ?.metaData?.getString("io.sentry.uuid.$source")
        } catch (e: PackageManager.NameNotFoundException) {
            CrashLogHelper.logLongMessage(e.message)
            null
        }
    }

    /** ANDROID_ID, or null when it is empty or the value that many devices share. */
    fun getUserId(context: Context?): String? {
        val contentResolver = context?.contentResolver ?: return null
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            .takeIf { !it.isNullOrEmpty() && it.lowercase() != "9774d56d682e549c" }
    }

    /**
     * Null when there are no threads; otherwise the current thread is added when missing, and it
     * is the one marked crashed, while current marks the main looper's thread.
     */
    fun getThreadInfoList(threads: MutableMap<Thread, Array<StackTraceElement>>): ArrayList<ThreadInfo>? {
        if (threads.isEmpty()) {
            return null
        }
        val currentThread = Thread.currentThread()
        if (!threads.containsKey(currentThread)) {
            threads[currentThread] = currentThread.stackTrace
        }
        return threads.keys.mapTo(ArrayList()) { thread ->
            ThreadInfo().apply {
                crashed = thread == currentThread
                current = thread == Looper.getMainLooper().thread
                daemon = thread.isDaemon
                id = thread.id
                name = thread.name
                priority = thread.priority
                state = thread.state.name
            }
        }
    }

    fun getOsInfo(): Os {
        return Os(Build.FINGERPRINT, System.getProperty("os.version") ?: "", "Android", Build.VERSION.SDK_INT.toString())
    }

    fun getDeviceInfo(context: Context): Device {
        return Device().apply {
            // Wall-clock time minus time since boot, in milliseconds.
            bootTime = (System.currentTimeMillis() - SystemClock.elapsedRealtime()).toString()
            brand = Build.BRAND
            // A null receiver only reads the sticky battery intent.
            val plugged = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            charging = plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS
            // Cellular is checked first, so a network with both cellular and wifi is "mobile".
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            connectionType = when {
                capabilities == null -> ""
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> ""
            }
            val memoryInfo = ActivityManager.MemoryInfo()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
            freeMemory = memoryInfo.availMem
            memorySize = memoryInfo.totalMem
            lowMemory = memoryInfo.lowMemory
            id = getUserId(context)
            language = Locale.getDefault().displayLanguage
            manufacturer = Build.MANUFACTURER
            model = Build.MODEL
            modelId = Build.ID
            name = Settings.Global.getString(context.contentResolver, "device_name")
        }
    }
}
