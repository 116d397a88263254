/*
 * Captures fatal crashes from the default uncaught-exception handler and stores them as crash
 * events. install wraps whatever handler was set before it. On a crash, onUncaughtException has
 * buildReport assemble a CrashEvent, CrashLogHelper turn it into JSON and LogCache append it to
 * the persisted log array, after which the earlier handler still runs. buildReport walks the
 * exception's cause chain and keeps the event only when some stack frame comes from a package
 * CrashLogHelper recognises, then adds thread, device, OS, app and SDK details. appContext must be
 * set before any crash is handled, because the report code dereferences it with !!.
 */
package com.payu.crashlogger

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import com.payu.crashlogger.cache.LogCache
import com.payu.crashlogger.request.AppInfo
import com.payu.crashlogger.request.CrashEvent
import com.payu.crashlogger.request.DeviceInfo
import com.payu.crashlogger.request.EventContexts
import com.payu.crashlogger.request.ExceptionChain
import com.payu.crashlogger.request.ExceptionItem
import com.payu.crashlogger.request.ExtraData
import com.payu.crashlogger.request.JsonSerializer
import com.payu.crashlogger.request.OsInfo
import com.payu.crashlogger.request.SdkInfo
import com.payu.crashlogger.request.ThreadInfo
import com.payu.crashlogger.request.ThreadList
import com.payu.crashlogger.request.User
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.HashSet
import java.util.Locale
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import java.util.concurrent.locks.ReentrantLock

/**
 * The object keeps a Context in appContext for the life of the process, which is what this lint
 * suppression covers.
 */
@SuppressLint("StaticFieldLeak")
object CrashReporter {



    /**
     * Runs on the thread that threw, because it is installed as the default handler. previous is
     * the handler that was in place when install ran, or null if there was none.
     */
    fun onUncaughtException(
        previous: Thread.UncaughtExceptionHandler?,
        thread: Thread,
        e: Throwable,
    ) {
        val helper = CrashLogHelper
        helper.logChunked(thread.name)
        // finally hands the crash on even when building or saving the event throws.
        try {
            // A null result means no frame matched a known package, so nothing is stored, but the
            // previous handler is still called.
            val crash = buildReport(e)
            if (crash != null) {
                val event = helper.buildEventJson(crash)
                // popLogs, put and saveLogs form a read-append-write, so the new event joins the
                // events saved before it instead of replacing them.
                val stored = LogCache.getInstance(appContext!!).popLogs()
                stored.put(event)
                helper.logChunked("SharedPreference After saving JSON Array ${stored.length()}")
                LogCache.getInstance(appContext!!).saveLogs(stored)
            }
        } finally {
            previous?.uncaughtException(thread, e)
        }
    }

    /**
     * The earlier default handler is captured once, at install time, and every later crash is
     * forwarded to it. Calling install twice would chain this handler behind itself.
     */
    fun install() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e -> onUncaughtException(previous, t, e) }
    }

    /**
     * Maps a package prefix taken from a stack frame to that package's BuildConfig version name.
     * It persists across reports, so each package is looked up at most once while it has a
     * non-empty version, and it is sent as the event's extra data.
     */
    var packageUuids: HashMap<String, String> = HashMap()

    /**
     * Must be set before a crash is handled; buildReport and onUncaughtException use it with !!
     * and would throw while null.
     */
    var appContext: Context? = null

    /**
     * Holds the contexts of the most recent report that buildReport completed; each completed
     * report overwrites it.
     */
    var lastRequest : EventContexts? = null

    val lock = ReentrantLock()
    /**
     * Coroutine failures that reach this handler are only logged by message; nothing is rethrown.
     */
    val exceptionHandler: CoroutineExceptionHandler = ExceptionLogger()
    val scope = CoroutineScope(Dispatchers.IO + exceptionHandler)

    var savedReports: JSONArray = JSONArray()

    /**
     * Returns null when no frame in the cause chain belongs to a known package. Otherwise it
     * returns a fully populated fatal event.
     */
    fun buildReport(e: Throwable?): CrashEvent? {
        val helper = CrashLogHelper
        var jsonExceptionChainBool = false
        val exceptionQueue = ArrayDeque<ExceptionItem>()
        val seen = HashSet<Throwable?>()
        var cur = e
        // The seen set stops the walk on cyclic cause chains: an exception already visited is not
        // added twice.
        while (cur != null && seen.add(cur)) {
            var thread: Thread?
            if (cur is CrashException) {
                cur = null
                thread = null
            } else {
                thread = Thread.currentThread()
            }
            exceptionQueue.add(helper.buildExceptionInfo(cur, thread))
            cur = cur?.cause
        }
        val exceptionChain = ExceptionChain(ArrayList(exceptionQueue))
        val request = CrashEvent()
        exceptionChain.values.forEachIndexed { index, exception ->
            exception.stacktrace?.frames?.indices?.forEach { stacks ->
                // only frames from known packages make the crash reportable
                if (helper.isFromKnownPackage(appContext!!, exceptionChain.values[index].stacktrace?.frames!![stacks].module!!)) {
                    jsonExceptionChainBool = true
                    val stack = exceptionChain.values[index].stacktrace?.frames!![stacks]
                    helper.logChunked("Module Name ${stack.module}")
                    val module = stack.module
                    module?.let {
                        // absPath is overwritten with the package prefix of the module, and every
                        // later step in this block keys on that prefix.
                        stack.absPath = helper.extractPackagePrefix(it)
                    }
                    if (request.release!!.isEmpty()) {
                        request.sourceSdk = stack.absPath
                        request.release = stack.absPath + "@"+ helper.readVersionName(stack.absPath + ".BuildConfig")
                    }

                    val moduleField : String? = stack.absPath

                    // An empty version is not cached, so the lookup for that prefix is repeated on
                    // later frames and later reports.
                    if (moduleField != null && !packageUuids.containsKey(moduleField)) {
                        val buildConfigName = stack.absPath + ".BuildConfig"
                        val version: String = helper.readVersionName(buildConfigName)
                        helper.logChunked("package ${stack.absPath}$version")
                        if (!TextUtils.isEmpty(version)) {
                            packageUuids[moduleField] = version
                        }
                    }

                    // request.uuid is filled from the first matching frame only. A failed lookup
                    // stores "", which is non-null, so later frames do not retry.
                    if (request.uuid == null) {
                        val packageName = stack.absPath + ".BuildConfig"
                        request.uuid = try {
                            val buildConfig = CrashReporter::class.java.classLoader?.loadClass(packageName)
                            helper.logChunked("sentry file UUID" + buildConfig?.getField("SENTRY_UUID")?.get(buildConfig))
                            buildConfig?.getField("SENTRY_UUID")?.get(buildConfig).toString()
                        } catch (ex: Exception) {
                            helper.logChunked(
                                "${
                                    CrashLogHelper::class.java.getCanonicalName()
                                }Exception ${ex.message}"
                            )
                            ""
                        }
                    }
                }
            }
        }

        // Reached with the flag still false when every frame failed isFromKnownPackage, including
        // when the chain has no frames at all.
        if (!jsonExceptionChainBool) {
            return null
        }

        // --- Standard Event Data ---
        val platform = "java"
        // Pattern Z writes the zone offset without a colon, for example +0530.
        val timeStamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(Timestamp(System.currentTimeMillis()))
        val user = User()
        val rawAndroidId = android.provider.Settings.Secure.getString(appContext!!.contentResolver, "android_id")
        // a well-known shared ANDROID_ID value is treated as missing
        val androidIdStr = if (rawAndroidId.isNullOrEmpty() ||rawAndroidId.lowercase(Locale.ROOT) == "9774d56d682e549c") null else rawAndroidId
        user.id = androidIdStr
        val threadList = ThreadList()

        // --- Thread Information ---
        val allStackTraces = Thread.getAllStackTraces()
        val currentThread = Thread.currentThread()
        // Stays null when no threads are reported, so threadList.values is null rather than an empty list.
        val threadInfoList = if (allStackTraces.isNullOrEmpty()) null else ArrayList<ThreadInfo>()
        if (allStackTraces.isNotEmpty()) {
            // Ensure the current thread's stack trace is included if not already present
            if (!allStackTraces.containsKey(currentThread)) {
                // Adds the calling thread if the snapshot lacks it, so the crashing thread is
                // always listed when any threads were reported.
                allStackTraces[currentThread] = currentThread.stackTrace
            }
            for ((key, _) in allStackTraces) {
                val threadInfo = ThreadInfo()
                threadInfo.name = key.name
                threadInfo.priority = key.priority
                threadInfo.id = key.id
                threadInfo.daemon = key.isDaemon
                threadInfo.state = key.state.name
                // crashed marks the thread running buildReport, which is the failing thread when
                // called from onUncaughtException.
                threadInfo.crashed = (key == currentThread)
                // current is true for the main looper's thread, not for the crashing one.
                threadInfo.current = (Looper.getMainLooper().thread.id == key.id)
                threadInfoList?.add(threadInfo)
            }
        }
        threadList.values = threadInfoList
        val extra = ExtraData()
        // The same map object is attached, so entries added by later reports also appear in it.
        extra.data = packageUuids

        // --- OS Information ---
        val osInfo = OsInfo(
            android.os.Build.FINGERPRINT,
            System.getProperty("os.version")!!,
            "Android",
            android.os.Build.VERSION.SDK_INT.toString())

        // --- Extra Data (Device/App Info) ---
        val context = appContext!!
        val abi = ArrayList<String>()
        abi.add(System.getProperty("os.arch")!!)
        val device = DeviceInfo()
        // Wall-clock time minus time since boot gives the approximate boot moment. For example,
        // 1,000,000 minus 400,000 gives 600,000 ms.
        device.bootTime = (System.currentTimeMillis() - SystemClock.elapsedRealtime()).toString()
        device.brand = android.os.Build.BRAND
        // A null receiver returns the sticky battery intent without registering anything. The !!
        // throws if no such intent exists.
        val ifilter = context.registerReceiver(null, IntentFilter("android.intent.action.BATTERY_CHANGED"))!!
        val status = ifilter.getIntExtra("plugged", -1)
        // The default of -1 matches none of the three plug types, so a missing extra counts as not
        // charging.
        val charging = status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB || status == BatteryManager.BATTERY_PLUGGED_WIRELESS
        device.charging = charging
        val manager = context.getSystemService("connectivity") as ConnectivityManager
        val networkInfo: String = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = manager.activeNetwork
            val capabilities = manager.getNetworkCapabilities(network)
            if (capabilities != null) {
                when {
                    // Order matters: a network with both cellular and Wi-Fi transport is reported
                    // as mobile.
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> ""
                }
            } else {
                ""
            }
        } else {
            // On this branch the type value is discarded, so below API 23 the connection type is
            // always an empty string.
            @Suppress("DEPRECATION")
            manager.activeNetworkInfo?.type
            ""
        }
        device.connectionType = networkInfo
        // Memory details are optional. Any failure leaves memorySize, freeMemory and lowMemory unset.
        val miInfo: ActivityManager.MemoryInfo? = try {
            val am = context.getSystemService("activity") as ActivityManager?
            val obj = ActivityManager.MemoryInfo()
            if (am != null) {
                am.getMemoryInfo(obj)
                obj
            } else {
                null
            }
        } catch (th: Throwable) {
            null
        }
        if (miInfo != null) {
            device.memorySize = miInfo.totalMem
            device.freeMemory = miInfo.availMem
            device.lowMemory = miInfo.lowMemory
        }
        // device.id follows the same rule as user.id above: null when the ID is missing or equals
        // the shared value.
        val rawDeviceId = Settings.Secure.getString(context.contentResolver, "android_id")
        val deviceIdStr = if (rawDeviceId.isNullOrEmpty() || rawDeviceId.lowercase(Locale.ROOT) == "9774d56d682e549c") null else rawDeviceId
        device.id = deviceIdStr
        device.language = Locale.getDefault().displayLanguage
        device.manufacturer = android.os.Build.MANUFACTURER
        device.model = android.os.Build.MODEL
        device.modelId = android.os.Build.ID
        device.name = Settings.Global.getString(context.contentResolver, "device_name")

        val appCtx = appContext!!
        // These defaults remain when the package lookup fails, and versionName also keeps "0.0"
        // when the package reports null.
        var versionCode = 0
        var versionName = "0.0"
        try {
            val packageInfoRet = appCtx.packageManager.getPackageInfo(appCtx.packageName, 0)
            versionName = packageInfoRet.versionName ?: versionName
            @Suppress("DEPRECATION")
            versionCode = packageInfoRet.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        val appInfo = AppInfo(versionCode.toString(), appCtx.packageName!!, versionName)
        val contexts = EventContexts(appInfo, device, osInfo)
        request.exceptionChain = exceptionChain
        lastRequest = contexts
        request.contexts = contexts
        request.extra = extra
        request.threads = threadList
        request.timestamp = timeStamp
        request.user = user
        helper.logChunked("Release final ${request.release}")
        request.eventId = JsonSerializer(null).toString()
        request.platform = platform
        request.level = "fatal"
        val sdkInfo = SdkInfo()
        try{
            // The SDK name and version are fixed values written into every event.
            sdkInfo.version = "1.1.3"
            sdkInfo.name = "com.payu.crashlogger"
        }catch (t: Exception){
            t.printStackTrace()
        }
        request.sdk = sdkInfo
        return request
    }

    /**
     * This is the handler combined into scope. A null message is logged as the text "null" because
     * toString is called on the nullable message.
     */
    private class ExceptionLogger : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            CrashLogHelper.logChunked(exception.message.toString())
        }
    }
}
