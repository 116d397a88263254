/*
 * Turns crash data into a JSON event and supplies logging and package-matching helpers for it.
 * buildExceptionInfo converts a Throwable into an ExceptionInfo with per-frame details, and
 * buildEventJson later serializes a whole CrashEvent, including those frames, into a JSONObject
 * with snake_case keys. logChunked writes long text to Logcat in bounded pieces. The package
 * helpers read a pipe-separated list from the app's manifest metadata to decide whether a module
 * name belongs to a known package. The object holds no state, so its methods can be called in any
 * order.
 */
package com.payu.crashlogger

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.payu.crashlogger.request.CrashEvent
import com.payu.crashlogger.request.ExceptionInfo
import com.payu.crashlogger.request.StackFrame
import com.payu.crashlogger.request.StackTraceList
import org.json.JSONArray
import org.json.JSONObject

object CrashLogHelper {

    /**
     * Builds the exception record by reading the throwable's class, message and stack trace. A
     * null throwable yields an ExceptionInfo with a null type and a StackTraceList whose frames
     * are null.
     */
    fun buildExceptionInfo(throwable: Throwable?, thread: Thread?): ExceptionInfo {
        var pack = (throwable?.javaClass)?.getPackage()
        var exName = throwable?.javaClass?.name
        var exInfo = ExceptionInfo()
        val excMessage = throwable?.message
        if (pack != null) {
            // Strips the package prefix from the class name, so java.lang.IllegalStateException in
            // package java.lang becomes IllegalStateException.
            exName = exName?.replace(pack.name + ".", "")
        }
        val packName = pack?.name
        var stackTraceList = StackTraceList()

        val stArr = throwable?.stackTrace
        var list: ArrayList<StackFrame>? = null
        // A missing or empty trace leaves frames null rather than an empty list.
        if (stArr != null && stArr.isNotEmpty()) {
            list = ArrayList()
            for (stackTraceElement in stArr) {
                if (stackTraceElement == null) continue
                var stackFrame = StackFrame()
                // Every frame is marked as in-app, whatever class it comes from.
                stackFrame.inApp = true
                stackFrame.module = stackTraceElement.className
                stackFrame.function = stackTraceElement.methodName
                stackFrame.filename = stackTraceElement.fileName
                // StackTraceElement reports unknown or native lines as negative numbers, and those
                // leave lineno unset.
                if (stackTraceElement.lineNumber >= 0) {
                    stackFrame.lineno = stackTraceElement.lineNumber
                }
                stackFrame.native = stackTraceElement.isNativeMethod
                list.add(stackFrame)
            }
        }
        stackTraceList.frames = list

        // threadId is filled only when a thread is passed in.
        thread?.let {
            exInfo.threadId = it.id
        }
        exInfo.stacktrace = stackTraceList
        exInfo.type = exName
        packName?.let {
            exInfo.module = packName
        }
        excMessage?.let {
            exInfo.value = excMessage
        }
        return exInfo
    }

    /**
     * Maps each CrashEvent field onto a fixed JSON key. org.json's put with a null value removes
     * the key, so missing fields are left out, and battery_level is therefore never present.
     */
    fun buildEventJson(event: CrashEvent?): JSONObject {
        val finalResponse = JSONObject()
        val user = JSONObject()
        val contexts = JSONObject()
        val app = JSONObject()
        val os = JSONObject()
        val device = JSONObject()
        val threads = JSONObject()
        val exceptions = JSONObject()
        val sdk = JSONObject()
        val debugMeta = JSONObject()

        val eventContexts = event?.contexts
        val deviceCxt = eventContexts?.device
        val osCxt = eventContexts?.os
        val appCxt = eventContexts?.app

        device.put("battery_level", null)
        device.put("boot_time", deviceCxt?.bootTime)
        device.put("brand", deviceCxt?.brand)
        device.put("charging", deviceCxt?.charging)
        device.put("connection_type", deviceCxt?.connectionType)
        device.put("free_memory", deviceCxt?.freeMemory)
        device.put("id", deviceCxt?.id)
        device.put("language", deviceCxt?.language)
        device.put("low_memory", deviceCxt?.lowMemory)
        device.put("manufacturer", deviceCxt?.manufacturer)
        device.put("memory_size", deviceCxt?.memorySize)
        device.put("model", deviceCxt?.model)
        device.put("model_id", deviceCxt?.modelId)
        device.put("name", deviceCxt?.name)

        app.put("app_build", appCxt?.build)
        app.put("app_identifier", appCxt?.identifier)
        app.put("app_version", appCxt?.version)

        os.put("build", osCxt?.build)
        os.put("kernel_version", osCxt?.kernelVersion)
        os.put("name", osCxt?.name)
        os.put("version", osCxt?.version)

        contexts.put("app", app)
        contexts.put("device", device)
        contexts.put("os", os)

        user.put("id", event?.user?.id)

        finalResponse.put("event_id", event?.eventId)
        finalResponse.put("timestamp", event?.timestamp)
        finalResponse.put("release", event?.release)
        finalResponse.put("level", event?.level)
        finalResponse.put("platform", event?.platform)

        sdk.put("version", event?.sdk?.version)
        sdk.put("name", event?.sdk?.name)
        finalResponse.put("sdk", sdk)


        finalResponse.put("user", user)
        finalResponse.put("contexts", contexts)

        // Requires the event and its extra data to be non-null, because the !! throws otherwise.
        // The tags start from the extra data map, and the source and merchant entries are added on
        // top.
        val extra = JSONObject(event?.extra?.data!!)
        extra.put("source.sdk", event.sourceSdk)
        extra.put("source.sdk.version", event.release)
        extra.put("merchant.package", appCxt?.identifier)
        extra.put("merchant.package.version", "${appCxt?.identifier}@${appCxt?.version}")
        finalResponse.put("tags", extra)

        val threadl = event?.threads?.values
        val threadValue = JSONArray()
        // The thread list must be non-null for the same reason, and each thread keeps its order in
        // the output array.
        for (thread in threadl!!) {
            val th = JSONObject()
            th.put("crashed", thread.crashed)
            th.put("current", thread.current)
            th.put("daemon", thread.daemon)
            th.put("id", thread.id)
            th.put("name", thread.name)
            th.put("priority", thread.priority)
            th.put("state", thread.state)
            threadValue.put(th)
        }
        threads.put("values", threadValue)

        finalResponse.put("threads", threads)

        val exceptionValues = event?.exceptionChain?.values
        val exceptionsValue = JSONArray()
        // The exception chain must be non-null, and each of its entries needs non-null frames.
        for (value in exceptionValues!!) {
            val exception = JSONObject()
            exception.put("module", value.module)
            exception.put("value", value.value)
            exception.put("thread_id", value.threadId)
            exception.put("type", value.type)

            val stacktrace = JSONObject()
            val stacktraceFrames = JSONArray()
            // Throwable.stackTrace lists the innermost call first, so reversing puts the frame
            // that threw last in the JSON array.
            val frames = value.stacktrace?.frames?.asReversed()
            for (frame in frames!!) {
                val individualFrame = JSONObject()
                individualFrame.put("native", frame.native)
                individualFrame.put("filename", frame.filename)
                individualFrame.put("function", frame.function)
                individualFrame.put("in_app", frame.inApp)
                individualFrame.put("lineno", frame.lineno)
                individualFrame.put("module", frame.module)

                stacktraceFrames.put(individualFrame)
            }
            stacktrace.put("frames", stacktraceFrames)
            exception.put("stacktrace", stacktrace)
            exceptionsValue.put(exception)
        }

        exceptions.put("values", exceptionsValue)
        finalResponse.put("exception", exceptions)

        val images = JSONArray()
        val image = JSONObject()
        // Emits a single debug image of type proguard that carries the event's uuid.
        image.put("type", "proguard")
        image.put("uuid", event?.uuid)
        images.put(image)
        debugMeta.put("images", images)
        finalResponse.put("debug_meta", debugMeta)
        return finalResponse
    }

    /**
     * Walks the message one line at a time and cuts any line longer than 4000 characters. For
     * example, a 9000-character line is logged as the ranges 0–4000, 4000–8000 and 8000–9000, and
     * the input ab\ncd is logged as ab and then cd.
     */
    fun logChunked(message: String) {
        var start = 0
        val len = message.length

        // Logs the message line by line, splitting long lines into chunks of at most 4000 characters.
        while (start < len) {
            var end = message.indexOf('\n', start)
            if (end == -1) end = len
            while (true) {
                val sub = Math.min(end, start + 4000)
                // The split loop runs in every case, but output happens only when verbose logging
                // is enabled for the CRASHLOG tag.
                if (Log.isLoggable("CRASHLOG", Log.VERBOSE)) {
                    val chunk = message.substring(start, sub)
                    Log.v("CRASHLOG", chunk)
                }
                if (sub >= end) {
                    // Adding 1 skips the newline character, so it never appears in a chunk.
                    start = sub + 1
                    break
                }
                start = sub
            }
        }
    }

    /**
     * Keeps the first three dot-separated segments, so com.payu.ui.Main becomes com.payu.ui. Names
     * with fewer than three segments return an empty string.
     */
    fun extractPackagePrefix(className: String): String {
        // Split the string using the period as the delimiter
        val parts = className.split(".")

        // Join the first three parts
        var result = ""
        if (parts.size > 2) {
            for (n in 0..2) {
                result += parts[n]
                if (n != 2) result += "."
            }
        }
        return result
    }

    /**
     * Loads the named class and reads its VERSION_NAME field through reflection. The instance
     * argument is ignored for a static field. Any exception, such as a missing class or field,
     * returns an empty string. A null class loader yields the text null.
     */
    fun readVersionName(packageName: String): String {
        return try {
            val classInstance = CrashReporter::class.java.classLoader?.loadClass(packageName)
            val versionName = classInstance?.getField("VERSION_NAME")?.get(classInstance)
            logChunked("Version Name$versionName")
            classInstance?.getField("VERSION_NAME")?.get(classInstance).toString()
        } catch (e: Exception) {
            logChunked(CrashLogHelper::class.java.canonicalName + "Exception " + e.message)
            ""
        }
    }

    /**
     * The result always starts with com.payu. and then adds each non-empty entry from a
     * pipe-separated metadata value. For example, com.a.|com.b. gives com.payu., com.a. and com.b.
     */
    fun getPackageNames(context: Context): ArrayList<String> {
        val filterList = ArrayList<String>()
        filterList.add("com.payu.")
        try {
            val ai = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = ai.metaData
            if (bundle != null) {
                val names =
                    bundle.getString(context.getString(R.string.payu_sentry_package_name), "")
                for (name in names?.split("|")!!) {
                    if (name.isNotEmpty()) filterList.add(name.toString())
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // If the app's own package cannot be found, the list holds only the default entry.
            Log.v("Exception", e.message.toString())
        }
        return filterList
    }

    /**
     * Matches by substring, not by prefix, so any module name containing com.payu. counts as
     * known. The manifest metadata is read again on every call.
     */
    fun isFromKnownPackage(context: Context, module: String): Boolean {
        val packages: MutableList<String> = getPackageNames(context)
        for (pkg in packages) {
            if (module.contains(pkg)) {
                return true
            }
        }
        return false
    }


}
