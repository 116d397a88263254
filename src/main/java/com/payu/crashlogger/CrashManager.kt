/*
 * Captures uncaught exceptions, builds a crash event only when a stack frame belongs to one of the
 * configured SDK packages, and appends it as JSON to a local log cache for later sending. init
 * must run first: it records the application context, fills moduleVersions with version strings
 * found by class lookup, queues a send task on the IO scope for each event already cached, and
 * only then installs the default handler. handleUncaughtException walks every frame of the
 * throwable's exception entries and derives the source package, release and version tags from the
 * matching frames. It then assembles and serializes the Event, commits it to the cache and passes
 * the crash on to the handler that was installed before. State shared across calls lives in the
 * object's fields, chiefly moduleVersions and crashReport.
 */
package com.payu.crashlogger

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log
import com.payu.crashlogger.cache.LogCache
import com.payu.crashlogger.request.AppInfo
import com.payu.crashlogger.request.Contexts
import com.payu.crashlogger.request.EventId
import com.payu.crashlogger.request.Event
import com.payu.crashlogger.request.ExceptionValue
import com.payu.crashlogger.request.ExceptionInfo
import com.payu.crashlogger.request.SdkInfo
import com.payu.crashlogger.request.Tags
import com.payu.crashlogger.request.ThreadList
import com.payu.crashlogger.request.User
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.locks.ReentrantLock

/**
 * The object keeps a Context in a static field, which this lint check would flag; init is where
 * that field is set.
 */
@SuppressLint("StaticFieldLeak")
object CrashManager {

    /**
     * Maps a module key or package prefix to its version string; init and crash handling both fill
     * it, and each event's tags are built from it.
     */
    @JvmField
    val moduleVersions: HashMap<String, String> = HashMap()
    /**
     * Set by init; while it is null, handleUncaughtException writes nothing to the cache and only
     * forwards the crash.
     */
    @JvmField
    var appContext: Context? = null
    /**
     * Holds the app, device and OS details from the last crash handled with a context; an event
     * built without a context reuses whatever this still holds.
     */
    @JvmField
    var crashReport: Contexts? = null

    /**
     * Runs on the crashing thread as the default handler. Whether an event is built at all depends
     * on finding a frame whose module contains a non-blank SDK package tag; without one, nothing
     * is stored and the crash goes straight to previousHandler. Every path ends in
     * previousHandler, if one exists, and on the saving path that call comes only after the cache
     * commit.
     */
    @JvmStatic
    fun handleUncaughtException(previousHandler: Thread.UncaughtExceptionHandler?, thread: Thread, throwable: Throwable) {

        CrashLogHelper.logLongMessage(thread.name)

        var payUModule = false
        // Copies the entries into a mutable list; the loop below writes source values back into
        // the frame objects, and the serialization further down reads those values.
        val exceptionStackList: ArrayList<ExceptionValue> = ArrayList(CrashUtils.getExceptionEntries(throwable))
        val crashException = ExceptionInfo(exceptionStackList)
        val event = Event()
        crashException.let {
            // Visits every exception entry and every frame. All matching frames add version tags,
            // while release and proguardUuid come from the first matching frame that sets them.
            for (exceptionIndex in it.values.indices) {
                crashException.let { list ->
                    exceptionIndex.let { index ->
                       list.values[index].stacktrace?.frames?.let { stackFrameList ->
                           for (frameIndex in stackFrameList.indices) {

                               val moduleName = stackFrameList[frameIndex].module

                               // A frame matches when its trimmed module is non-blank and contains
                               // any non-blank tag. Because contains is a substring test, tag a.b
                               // also matches module a.bc.D. The package list is fetched again for
                               // every frame.
                               val found = CrashLogHelper.getPackagePrefixes(appContext).any { tag ->
                                   tag.trim().isNotBlank() && moduleName?.trim().let {
                                       it.isNullOrBlank().not() && moduleName != null && moduleName.contains(tag)
                                   }
                               }


                               if (found) {

                                   stackFrameList[frameIndex].let { stackFrameElement ->

                                       logVerbose("Module Name ${stackFrameElement.module}")

                                       stackFrameElement.module?.let { classname ->

                                           // Keep only the first three package segments
                                           val parts: List<String> = classname.split(".")
                                           // Keeps the first three dot segments: module
                                           // a.b.c.d.Example gives a.b.c, module a.b.c gives
                                           // a.b.c, and module a.b, with only two segments, gives
                                           // an empty string.
                                           val source: String = if (parts.size > 2) {
                                               var finalParts = ""
                                               for (i in 0..2) {
                                                   finalParts += parts[i]
                                                   if (i != 2) {
                                                       finalParts += "."
                                                   }
                                               }

                                               finalParts

                                           } else {
                                               ""
                                           }

                                           // Stored on the frame itself, so the release, version
                                           // and uuid lookups below all read this derived value.
                                           stackFrameElement.absPath = source
                                       }


                                       if (event.release?.isEmpty() == true) {

                                           event.sourceSdk = stackFrameElement.absPath

                                           event.release = "${stackFrameElement.absPath}@${CrashLogHelper.getLibraryVersion("${stackFrameElement.absPath}.BuildConfig")}"
                                       }

                                       stackFrameElement.absPath?.let {
                                           // Each source is looked up only until a version is
                                           // found. An empty result is not stored, so the same
                                           // source is looked up again on its next matching frame.
                                           if (!moduleVersions.containsKey(it)) {
                                               val sdkVersion = CrashLogHelper.getLibraryVersion("${stackFrameElement.absPath}.BuildConfig")
                                               CrashLogHelper.logLongMessage("package ${stackFrameElement.absPath}$sdkVersion")

                                               if (!TextUtils.isEmpty(sdkVersion)) {
                                                   moduleVersions[it] = sdkVersion
                                               }
                                           }
                                       }

                                       // Records that at least one frame came from a listed
                                       // package; only then is an event produced.
                                       payUModule = true

                                       // Once a non-null uuid is found, later frames do not
                                       // replace it.
                                       if( event.proguardUuid == null){
                                           event.proguardUuid = CrashUtils.getProguardUuid(appContext, stackFrameElement.absPath)
                                       }

                                   }
                               }
                           }
                       }
                    }
                }
            }
        }

        // Fills in the remaining event fields. Without a matching frame the result is null, and
        // the crash is then only forwarded.
        val crashEvent = if (payUModule) {

            event.let {
                event.let {

                    // Formats the current local time as year-month-day, a literal T, the time of
                    // day and a numeric zone offset such as +0530.
                    val timestamps = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(Timestamp(System.currentTimeMillis()))

                    it.timestamp = timestamps

                    val user = User()
                    user.id = CrashUtils.getUserId(appContext)
                    it.user = user

                    val threadList = ThreadList()

                    // Takes a snapshot of all live threads at crash time; it is converted into the
                    // thread list that is serialized later.
                    val threads = Thread.getAllStackTraces()

                    threadList.values = CrashUtils.getThreadInfoList(threads)

                    // Replaces crashReport only when a context is available; otherwise the
                    // previous value, possibly null, is attached below.
                    appContext?.let { context ->

                        val osInfo = CrashUtils.getOsInfo()
                        val deviceInfo = CrashUtils.getDeviceInfo(context)

                        var pkgInfo: PackageInfo
                        // Fallbacks if the package lookup throws NameNotFoundException: version
                        // 0.0 and build 0.
                        var version = "0.0"
                        var versionCode = 0
                        try {
                            pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                            version = pkgInfo.versionName ?: version
                            versionCode = pkgInfo.versionCode
                        } catch (e: PackageManager.NameNotFoundException) {
                            e.printStackTrace()
                        }

                        val app = AppInfo(versionCode.toString(), context.packageName, version)

                        crashReport = Contexts(app, deviceInfo, osInfo)
                    }

                    it.crashReport = crashReport
                    it.exception = crashException

                    // The tags hold the shared moduleVersions map itself, not a copy, so
                    // serialization reads whatever the map contains at that moment.
                    it.tags = Tags().apply {
                        this.values = moduleVersions
                    }


                    logVerbose("Release final ${it.release}")

                    // Each event gets a freshly generated id string.
                    it.eventId = EventId(null).toString()

                    it.platform = "java"
                    it.level = "fatal"

                    it.threads = threadList

                    // Fixed name and version that identify this reporter in every event.
                    it.sdk = SdkInfo().apply {
                        try {
                            this.version = "0.0.1"
                            this.name = "com.payu.crashlogger"
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                    }

                    it
                }
            }
        } else {
            null
        }

        crashEvent?.let {
            it.run {
                // Without a context nothing is serialized or saved, and the crash is forwarded by
                // the elvis branch below.
                appContext?.let { context ->
                    val obj = JSONObject()
                    val user = JSONObject()
                    val contexts = JSONObject()
                    val app_contexts = JSONObject()
                    val device_contexts = JSONObject()
                    val os_contexts = JSONObject()
                    val debug_meta = JSONObject()
                    val sdk = JSONObject()

                    var deviceInfo = this.crashReport?.device
                    var osInfo = this.crashReport?.os

                    // org.json removes a key whose value is null, so battery_level, and any device
                    // field that is missing, does not appear in the output at all.
                    device_contexts.put("battery_level", null)
                    device_contexts.put("boot_time", deviceInfo?.bootTime)
                    device_contexts.put("brand", deviceInfo?.brand)
                    device_contexts.put("connection_type", deviceInfo?.connectionType)
                    device_contexts.put("free_memory", deviceInfo?.freeMemory)
                    device_contexts.put("id", deviceInfo?.id)
                    device_contexts.put("language", deviceInfo?.language)
                    device_contexts.put("low_memory", deviceInfo?.lowMemory)
                    device_contexts.put("manufacturer", deviceInfo?.manufacturer)
                    device_contexts.put("memory_size", deviceInfo?.memorySize)
                    device_contexts.put("model", deviceInfo?.model)
                    device_contexts.put("name", deviceInfo?.name)

                    app_contexts.put("app_build", this.crashReport?.app?.appBuild)
                    app_contexts.put("app_identifier", this.crashReport?.app?.appIdentifier)
                    app_contexts.put("app_version", this.crashReport?.app?.appVersion)

                    os_contexts.put("build", osInfo?.build)
                    os_contexts.put("kernel_version", osInfo?.kernelVersion)
                    os_contexts.put("name", osInfo?.name)
                    os_contexts.put("version", osInfo?.version)

                    contexts.put("app", app_contexts)
                    contexts.put("device", device_contexts)
                    contexts.put("os", os_contexts)

                    user.put("id", it.user?.id)

                    obj.put("event_id", it.eventId)
                    obj.put("timestamp", it.timestamp)
                    obj.put("release", it.release)
                    obj.put("level", it.level)
                    obj.put("platform", it.platform)

                    sdk.put("version", it.sdk?.version)
                    sdk.put("name", it.sdk?.name)

                    obj.put("sdk", sdk)
                    obj.put("user", user)
                    obj.put("contexts", contexts)

                    val dict = it.tags?.values

                    // Tags start as a copy of moduleVersions plus the four keys below; if the map
                    // were null, the tags key would be dropped from the event.
                    val tagsArr: JSONObject? = dict?.let { JSONObject(dict) }

                    tagsArr?.put("source.sdk", it.sourceSdk)
                    tagsArr?.put("source.sdk.version", it.release)
                    tagsArr?.put("merchant.package", this.crashReport?.app?.appIdentifier)
                    tagsArr?.put("merchant.package.version", "${this.crashReport?.app?.appIdentifier}@${this.crashReport?.app?.appVersion}")


                    obj.put("tags", tagsArr)

                    val threadList = it.threads?.values?: arrayListOf()
                    val threadsArr = JSONArray()

                    // Each thread is serialized in its own try block, so a failing entry is logged
                    // and skipped without losing the others.
                    for (index in threadList.indices) {
                        try {
                            val thread = JSONObject()
                            thread.put("crashed", threadList[index].crashed)
                            thread.put("current", threadList[index].current)
                            thread.put("daemon", threadList[index].daemon)
                            thread.put("id", threadList[index].id)
                            thread.put("name", threadList[index].name)
                            thread.put("priority", threadList[index].priority)
                            thread.put("state", threadList[index].state)
                            threadsArr.put(thread)
                        } catch (ex: Exception) {
                            Log.d("PAYU", "Exception${ex.message}")
                        }
                    }

                    val values = JSONObject()
                    values.put("values", threadsArr)
                    obj.put("threads", values)

                    val exceptionValues = it.exception?.values?: arrayListOf()

                    val exceptionArr = JSONArray()

                    // Each exception entry is serialized in its own try block, so one bad entry
                    // does not drop the rest of the exception list.
                    for (index in exceptionValues.indices) {
                        try {
                            val exception = JSONObject()
                            exception.put("module", exceptionValues[index].module)
                            exception.put("value", exceptionValues[index].value)
                            exception.put("thread_id", exceptionValues[index].threadId)
                            exception.put("type", exceptionValues[index].type)
                            val stacktrace = JSONObject()

                            val stackListArr = JSONArray()
                            // Writes the frames in the reverse of the order held in the entry;
                            // asReversed is a view, so the list itself is not reordered.
                            val stackList = exceptionValues[index].stacktrace?.frames?.asReversed() ?: arrayListOf()
                            for (i in stackList.indices) {
                                val list = JSONObject()
                                list.put("native", stackList[i].nativeFrame)
                                list.put("filename", stackList[i].fileName)
                                list.put("function", stackList[i].function)
                                list.put("in_app", stackList[i].inApp)
                                list.put("lineno", stackList[i].lineNo)
                                list.put("module", stackList[i].module)
                                stackListArr.put(list)
                            }
                            stacktrace.put("frames", stackListArr)

                            exception.put("stacktrace", stacktrace)

                            exceptionArr.put(exception)
                        } catch (ex: Exception) {
                            Log.d("PAYU", "Exception${ex.message}")
                        }
                    }

                    val exceptionValue = JSONObject()

                    exceptionValue.put("values", exceptionArr)
                    obj.put("exception", exceptionValue)

                    // A single proguard image entry carries the uuid; when no uuid was found, that
                    // key is omitted.
                    val imagesArr = JSONArray()

                    val map = JSONObject()
                    map.put("type", "proguard")
                    map.put("uuid", this.proguardUuid)

                    imagesArr.put(map)

                    debug_meta.put("images", imagesArr)
                    obj.put("debug_meta", debug_meta)

                    // Reads the cached array, appends this event and writes the whole array back
                    // as one string under a fixed key.
                    val list = LogCache.getInstance(context).getLogs()
                    list?.put(obj)
                    logVerbose("SharedPreference After saving JSON Array ${list?.length()}")
                    list?.let { jsonArray ->
                        val cache = LogCache.getInstance(context)
                        // The write and commit are done while holding the cache instance's
                        // monitor, and both finish before the crash is handed on.
                        synchronized(cache) {
                            cache.editor?.putString("KEY_PAYU_LOGS", jsonArray.toString())
                            cache.editor?.commit()
                        }
                    }

                    // The previous handler runs only after the cache write; the elvis branch on
                    // the next line covers a missing context.
                    previousHandler?.uncaughtException(thread, throwable)
                } ?: previousHandler?.uncaughtException(thread, throwable)
            }

        } ?: run {
            // No matching frame was found, so nothing is recorded and the crash is only forwarded.
            previousHandler?.uncaughtException(thread, throwable)
        }

    }

    // Logs verbosely in chunks of at most 4000 characters, split at line breaks
    private fun logVerbose(message: String) {
        // An empty message logs nothing. For other messages, each line is emitted separately and
        // long lines are cut into chunks.
        if (message.isEmpty()) {
            return
        }
        var start = 0
        val length = message.length
        while (start < length) {
            var lineEnd = message.indexOf('\n', start)
            if (lineEnd == -1) {
                lineEnd = length
            }
            while (true) {
                // A chunk stops at the line end or after 4000 characters; for example, a
                // 9000-character line is logged as 4000, 4000 and 1000 characters.
                val end = minOf(lineEnd, start + 4000)
                // The loggable check is repeated for every chunk; when verbose logging is off for
                // the tag, the loop still runs but prints nothing.
                if (Log.isLoggable("PAYU", Log.VERBOSE)) {
                    Log.v("PAYU", message.substring(start, end))
                }
                if (end >= lineEnd) {
                    // end + 1 steps past the newline itself, so an empty line between two newlines
                    // is logged as an empty chunk.
                    start = end + 1
                    break
                }
                start = end
            }
        }
    }



    /**
     * Captures the default handler present at install time and wraps it, so that handler receives
     * every crash after this one has processed it.
     */
    @JvmStatic
    fun installHandler() {
        // Keep the current default handler
        val currentHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Set up new exception handler
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            handleUncaughtException(currentHandler, thread, throwable)
        }
    }

    /**
     * Sets the context first, because the package lookups and the log cache below both depend on
     * it. Returns the same object for chaining.
     */
    fun init(context: Context): CrashManager {

        appContext = context

        // Reads a static Version field by reflection. A missing class or field, or a null or
        // non-string value, throws and yields an empty string, so no entry is added.
        val cbVersion: String = try {
            CrashManager::class.java.classLoader?.loadClass("com.payu.custombrowser.Bank")?.getField("Version")?.get(null) as String
        } catch (exception: Exception) {
            ""
        }
        if (!TextUtils.isEmpty(cbVersion)) {
            moduleVersions["cb"] = cbVersion
        }

        // Probes each fixed BuildConfig class and records only a non-empty version, under its
        // short key.
        val upisdkversion = CrashLogHelper.getLibraryVersion("com.payu.upisdk.BuildConfig")
        if (!TextUtils.isEmpty(upisdkversion)) {
            moduleVersions["upisdk"] = upisdkversion
        }

        val pgsdkversion = CrashLogHelper.getLibraryVersion("com.payu.india.BuildConfig")
        if (!TextUtils.isEmpty(pgsdkversion)) {
            moduleVersions["pgsdk"] = pgsdkversion
        }

        val gpaySdkVersion = CrashLogHelper.getLibraryVersion("com.payu.gpay.BuildConfig")
        if (!TextUtils.isEmpty(gpaySdkVersion)) {
            moduleVersions["gpay"] = gpaySdkVersion
        }

        val phonePeVersion = CrashLogHelper.getLibraryVersion("com.payu.phonepe.BuildConfig")
        if (!TextUtils.isEmpty(phonePeVersion)) {
            moduleVersions["phonepe"] = phonePeVersion
        }

        val olaMoneyVersion = CrashLogHelper.getLibraryVersion("com.payu.olamoney.BuildConfig")
        if (!TextUtils.isEmpty(olaMoneyVersion)) {
            moduleVersions["olamoney"] = olaMoneyVersion
        }

        val coreNetworkVersion = CrashLogHelper.getLibraryVersion("com.payu.socketverification.BuildConfig")
        if (!TextUtils.isEmpty(coreNetworkVersion)) {
            moduleVersions["core-network"] = coreNetworkVersion
        }

        val tags = CrashLogHelper.getPackagePrefixes(appContext)

        // Unlike the fixed probes, package tags are stored even when their version is empty, so
        // every tag appears in the event tags.
        for (tag in tags) {
            val version = CrashLogHelper.getLibraryVersion("$tag.BuildConfig")
            moduleVersions[tag] = version
        }

        appContext?.let {


            val list = LogCache.getInstance(it).getLogs()

            logVerbose("SharedPreference Saved!!!   Size" + list?.length())

            val string = list?.toString()
            // Each cached event is handed to SendCrashLogTask on its own coroutine in the IO
            // scope. The loop casts every entry to JSONObject, so a non-object entry would throw
            // out of init.
            if (list != null && string != null && string.isNotEmpty()) {
                for (i in 0 until list.length()) {
                    val data = list.get(i) as JSONObject

                    scope.launch {

                        SendCrashLogTask(data).run()

                    }

                }
            }

        }

        // Installed last, after the cached events have been queued, so a crash during init is not
        // recorded by this handler.
        installHandler()
        return this
    }


    @JvmField
    val lock: ReentrantLock = ReentrantLock()

    /**
     * Background scope on the IO dispatcher used to send cached events; failures in its coroutines
     * go to CrashExceptionHandler.
     */
    @JvmField
    val scope = CoroutineScope(
        Dispatchers.IO + CrashExceptionHandler(
            CoroutineExceptionHandler)
    )

    @JvmField
    val pendingLogs: JSONArray = JSONArray()
}
