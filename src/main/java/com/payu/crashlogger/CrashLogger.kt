/*
 * Installs a process-wide uncaught-exception handler that turns a crash into an Event, appends its
 * JSON to the log array kept by CrashLogStore, and then passes the throwable on to the handler
 * that was installed before. buildReport walks the cause chain into exception entries and keeps
 * the crash only if some stack frame's module matches the package prefix. While doing so it fills
 * the shared packageBuildConfigs map, which lasts across calls and becomes the event tags. It then
 * gathers user, thread, OS, device and app data through the stored context.
 * handleUncaughtException saves nothing while context is null.
 */
package com.payu.crashlogger

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import com.payu.crashlogger.request.AppInfo
import com.payu.crashlogger.request.Contexts
import com.payu.crashlogger.request.Device
import com.payu.crashlogger.request.CustomData
import com.payu.crashlogger.request.Event
import com.payu.crashlogger.request.EventId
import com.payu.crashlogger.request.ExceptionEntry
import com.payu.crashlogger.request.ExceptionInfo
import com.payu.crashlogger.request.LibraryInfo
import com.payu.crashlogger.request.Os
import com.payu.crashlogger.request.ThreadDump
import com.payu.crashlogger.request.ThreadInfo
import com.payu.crashlogger.request.User
import com.payu.crashlogger.cache.CrashLogStore
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray

/**
 * The suppression covers holding an Android Context in the static context field of this object.
 */
@SuppressLint("StaticFieldLeak")
object CrashLogger {
    /**
     * TYPE becomes event.platform, and NAME and VERSION fill the event's sdk LibraryInfo.
     */
    private const val TYPE = "java"
    private const val NAME = "com.payu.crashlogger"
    private const val VERSION = "1.1.8"
    /**
     * Maps a truncated module package to its BuildConfig version name. buildReport adds to it and
     * never clears it, so entries pile up across reports, and the whole map is set as the event
     * tags.
     */
    var packageBuildConfigs = hashMapOf<String, String>()
    /**
     * Must be set before a crash is handled. It drives prefix matching, the log store, device
     * data, manifest metadata and the package version lookup.
     */
    internal var context: Context? = null
    /**
     * Reassigned only when buildReport runs with a non-null context, so a later report built
     * without a context gets the earlier value.
     */
    private var report: Contexts? = null

    val lock = ReentrantLock()
    /**
     * Failures in coroutines launched on scope are only logged by their message and are not
     * rethrown.
     */
    private val exceptionHandler: CoroutineExceptionHandler = LoggingExceptionHandler()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + exceptionHandler)
    var cachedCrashes: JSONArray = JSONArray()

    /**
     * If buildReport returns null or context is null, nothing is persisted, but the previous
     * handler is still called at the end.
     */
    fun handleUncaughtException(
        defaultHandler: Thread.UncaughtExceptionHandler?,
        thread: Thread,
        throwable: Throwable
    ) {
        CrashLogHelper.logLongMessage(thread.name)
        val report: Event? = buildReport(throwable)
        report?.let {
            context?.let {c ->
                val crashJSON = CrashLogHelper.toEventJson(it)

                // The array from takeLogs gets the new crash appended and is written back whole
                // through saveLogs. If getInstance or takeLogs yields null, nothing is saved.
                val jsonArray = CrashLogStore.provider.getInstance(c)?.takeLogs()
                jsonArray?.put(crashJSON)

                CrashLogHelper.logLongMessage("SharedPreference After saving JSON Array ${jsonArray?.length()}")
                jsonArray?.let { logs -> CrashLogStore.provider.getInstance(c)?.saveLogs(logs) }
            }
        }
        // This runs only after saving, so the crash is stored before the previous handler takes
        // over.
        defaultHandler?.uncaughtException(thread, throwable)
    }

    fun installHandler() {
        // The current default handler is captured before it is replaced, so every crash is chained
        // on to it.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            handleUncaughtException(defaultHandler, thread, throwable)
        }
    }

    /**
     * Returns null unless at least one stack frame belongs to a module matching the package
     * prefix. Otherwise it returns a fully populated fatal event.
     */
    fun buildReport(throwable: Throwable?): Event? {
        var current = throwable
        val queue = ArrayDeque<ExceptionEntry>()
        val checked: MutableSet<Throwable> = HashSet()

        // checked.add returns false for a throwable already seen, which ends the walk on cyclic
        // causes. For example, A caused by B caused by A yields entries A and B only.
        while (current != null && checked.add(current)) {
            // A SkipStackException adds one entry built from a null throwable and a null thread,
            // and stops the walk, so its causes never appear.
            val skipping = current is SkipStackException
            queue.add(
                CrashLogHelper.buildExceptionInfo(
                    if (skipping) null else current, if (skipping) null else Thread.currentThread()
                )
            )
            current = if (skipping) null else current.cause
        }

        // Entries keep walk order: the outermost throwable comes first, followed by each cause.
        val exceptionInfo = ExceptionInfo(ArrayList(queue))

        var matchesThrowableInPackageBuildConfig = false
        val event = Event()

        // Only frames whose module matches the package prefix count. If none do, the method
        // returns null before collecting any device data.
        for (exception in exceptionInfo.values) {
            val stacktrace = exception.stacktrace ?: continue
            val frames = stacktrace.frames ?: continue
            for (frame in frames) {
                val moduleName = frame.module
                if (CrashLogHelper.matchesPackagePrefix(context, moduleName)) {
                    CrashLogHelper.logLongMessage("Module Name ${frame.module}")
                    if (moduleName != null) {
                        // absPath is overwritten with the truncated package name, and that value
                        // is the key used for release, versions and metadata below.
                        frame.absPath = CrashLogHelper.truncatePackageName(moduleName)
                    }

                    if (event.release.isNullOrEmpty()) {
                        event.sourceSdk = frame.absPath
                        event.release =
                            frame.absPath + '@' + CrashLogHelper.getLibraryVersion(frame.absPath + ".BuildConfig")
                    }

                    /* Get all the modules BuildConfig version names */
                    if (frame.absPath != null && !packageBuildConfigs.containsKey(frame.absPath)) {
                        val version =
                            CrashLogHelper.getLibraryVersion(frame.absPath + ".BuildConfig")
                        CrashLogHelper.logLongMessage("package ${frame.absPath}$version")
                        if (version != null && !TextUtils.isEmpty(version)) {
                            packageBuildConfigs[frame.absPath!!] = version
                        }
                    }

                    // proguardUuid is read once, from the manifest metadata key formed by the
                    // prefix plus the first matching absPath. On failure it is set to "", which
                    // also prevents a retry.
                    if (event.proguardUuid == null) {
                        try {
                            val applicationInfo = context?.packageManager?.getApplicationInfo(
                                context!!.packageName,
                                PackageManager.GET_META_DATA
                            )
                            val bundle = applicationInfo?.metaData
                            val uuid = bundle?.getString("io.sentry.uuid." + frame.absPath, "")
                            event.proguardUuid = uuid
                        } catch (e: PackageManager.NameNotFoundException) {
                            CrashLogHelper.logLongMessage(e.message.toString())
                            event.proguardUuid = ""
                        } catch (ex: Exception) {
                            CrashLogHelper.logLongMessage(CrashLogHelper::class.java.canonicalName + "Exception " + ex.message)
                            event.proguardUuid = ""
                        }
                    }
                    matchesThrowableInPackageBuildConfig = true
                }
            }
        }
        // The device data below is collected only after this check passes.
        if (!matchesThrowableInPackageBuildConfig) return null

        // The timestamp is formatted with the pattern in the default locale and time zone,
        // including the numeric zone offset.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
        val timestamp = formatter.format(Timestamp(System.currentTimeMillis()))

        // The user id is the ANDROID_ID, or null when that is empty or equals the single rejected
        // value.
        val user = User().apply {
            id = Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)
                .takeIf {
                    !it.isNullOrEmpty() && it.lowercase() != "9774d56d682e549c"

                }
        }
        // The dump records only thread metadata, not stack frames. The current thread is added if
        // the snapshot lacks it, marked crashed, and current marks the main looper's thread.
        val threadDump = ThreadDump().apply {
            val allStackTraces = Thread.getAllStackTraces()
            val currentThread = Thread.currentThread()
            var threadList: java.util.ArrayList<ThreadInfo>? = null
            if (allStackTraces.isNotEmpty()) {
                threadList = java.util.ArrayList<ThreadInfo>()
                if (!allStackTraces.containsKey(currentThread)) {
                    allStackTraces[currentThread] = currentThread.stackTrace
                }
                for ((k) in allStackTraces) {
                    threadList.add(ThreadInfo().apply {
                        crashed = k === currentThread
                        name = k.name
                        priority = k.priority
                        id = k.id
                        daemon = k.isDaemon
                        state = k.state.name
                        this.current = Looper.getMainLooper().thread.id == k.id
                    })
                }
            }
            threads = threadList
        }
        // OS, device and app info are built only with a context, otherwise report keeps its
        // earlier value.
        context?.let { ctx ->
            val sdkInt = Build.VERSION.SDK_INT

            var request: Os
            // The arguments are the build fingerprint, the kernel version ("" if absent), the
            // fixed name "Android", and the SDK level as text.
            val osData =
                Os(Build.FINGERPRINT, System.getProperty("os.version") ?: "", "Android", "$sdkInt")
            request = osData

            val arch = ArrayList<String>().apply {
                val osArch = System.getProperty("os.arch")
                osArch?.let { add(it) }
            }
            var request2: Device

            val device = Device().apply {
                // The boot time is wall-clock time minus the time since boot. For example,
                // 1,000,000 − 250,000 gives "750000" (milliseconds).
                bootTime = System.currentTimeMillis().minus(SystemClock.elapsedRealtime()).toString()
                brand = Build.BRAND
                // A null receiver returns the last sticky battery intent without registering
                // anything. A missing extra gives -1, so charging ends up false.
                val status = ctx.registerReceiver(
                    null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                )?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)

                charging = status == BatteryManager.BATTERY_PLUGGED_AC ||
                    status == BatteryManager.BATTERY_PLUGGED_USB ||
                    status == BatteryManager.BATTERY_PLUGGED_WIRELESS

                // Which connectivity network is being used
                val connectivityManager =
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                // On API 23 and above, transports are checked in the order cellular, wifi,
                // ethernet, and the first match wins. The result is "" with no active network or
                // null capabilities, and "no internet" for other transports. Below API 23 it is
                // always "".
                connectionType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    val connResult = StringBuilder()
                    if(connectivityManager.activeNetwork == null) {
                        connectivityManager.activeNetworkInfo?.type
                        connResult.append("")
                    } else {
                        val network = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork);
                        network?.let { net ->
                            when {
                                net.hasTransport(TRANSPORT_CELLULAR) -> {
                                    connResult.append("mobile")
                                }

                                net.hasTransport(TRANSPORT_WIFI) -> {
                                    connResult.append("wifi")
                                }

                                net.hasTransport(TRANSPORT_ETHERNET) -> {
                                    connResult.append("ethernet")
                                }

                                else -> {
                                    connResult.append("no internet")
                                }
                            }
                        }
                    }
                    "" + connResult
                } else {
                    connectivityManager.activeNetworkInfo?.type
                    ""
                }

                // Free memory and total memory we can accommodate in mobile device
                var memoryInfo: ActivityManager.MemoryInfo?
                try {
                    val activityManager =
                        ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
                    memoryInfo = ActivityManager.MemoryInfo()
                    // memoryInfo becomes null when the service is missing or the call throws. The
                    // three memory fields are then left unset.
                    if (activityManager != null) activityManager.getMemoryInfo(memoryInfo) else memoryInfo =
                        null
                } catch (e11: Throwable) {
                    memoryInfo = null
                }
                memoryInfo?.let {
                    memorySize = it.totalMem
                    freeMemory = it.availMem
                    lowMemory = it.lowMemory
                }

                // Different operations on settings
                id = Settings.Secure.getString(
                    ctx.contentResolver, Settings.Secure.ANDROID_ID
                ).takeIf {
                    !it.isNullOrEmpty() && it.lowercase() != "9774d56d682e549c"
                }
                language = Locale.getDefault().displayLanguage
                manufacturer = Build.MANUFACTURER
                model = Build.MODEL
                modelId = Build.ID
                // Reads the global "device_name" setting, which is null when it is absent.
                name = Settings.Global.getString(ctx.contentResolver, "device_name")
            }
            request2 = device

            val packageInfo: PackageInfo
            // The defaults 0 and "0.0" remain if the package lookup throws or versionName is null.
            var versionCode = 0
            var versionName = "0.0"
            try {
                packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                versionName = packageInfo.versionName ?: versionName
                versionCode = packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            val appInfo = AppInfo(
                "$versionCode", ctx.packageName, "$versionName"
            )

            // Contexts takes the app info, then the device, then the OS.
            report = Contexts(appInfo, request2, request)
        }
        event.exception = exceptionInfo
        event.crashReport = report
        val tags = CustomData().apply {
            values = packageBuildConfigs
        }
        event.tags = tags

        event.threads = threadDump
        event.timestamp = timestamp
        event.user = user

        CrashLogHelper.logLongMessage("Release final ${event.release}")
        // The event id is the string form of an EventId built from null.
        event.eventId = EventId(null).toString()
        event.platform = TYPE
        // Every event built here is marked fatal, whatever the throwable was.
        event.level = "fatal"
        val module = LibraryInfo()
        try {
            module.version = VERSION
            module.name = NAME
        } catch (e: Exception) {
            e.printStackTrace()
        }
        event.sdk = module

        return event
    }

    /**
     * Serves as the scope's coroutine exception handler and only logs the exception message.
     */
    private class LoggingExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            CrashLogHelper.logLongMessage(exception.message)
        }
    }

}
