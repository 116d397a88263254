/*
 * Turns a Throwable into crash-report value objects, serializes an Event into a nested JSON tree
 * with fixed key names, writes long text to the log in pieces, and checks whether an exception
 * type belongs to the SDK or to packages the host app lists in its manifest meta-data.
 * buildExceptionInfo stores frames in the order the Throwable reports them, innermost call first,
 * and toEventJson writes them in reverse. The object holds no state, so every call to
 * matchesPackagePrefix reads the meta-data again through getPackagePrefixes. getLibraryVersion
 * reads a public VERSION_NAME field by reflection and returns an empty string when that fails.
 */
package com.payu.crashlogger

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import com.payu.crashlogger.request.Event
import com.payu.crashlogger.request.ExceptionValue
import com.payu.crashlogger.request.StackFrame
import com.payu.crashlogger.request.Stacktrace
import org.json.JSONArray
import org.json.JSONObject

object CrashLogHelper {

    /**
     * The type is the class name with its package removed and the package kept as the module, e.g.
     * java.lang.IllegalStateException gives type IllegalStateException and module java.lang, and a
     * nested com.a.Outer$Inner gives Outer$Inner. A null throwable still yields an ExceptionValue,
     * with a null type and a stacktrace whose frames are null.
     */
    fun buildExceptionInfo(e: Throwable?, thread: Thread?): ExceptionValue {
        val exceptionPackage = e?.javaClass?.getPackage()
        var exceptionType = e?.javaClass?.getName()
        val info = ExceptionValue()
        val excepMessage = e?.message

        if (exceptionPackage != null) {
            // String.replace removes every occurrence of the package name plus its dot, which for
            // an ordinary class name is only the leading prefix.
            exceptionType = exceptionType?.replace(exceptionPackage.getName() + ".", "")
        }

        val excepModule = exceptionPackage?.getName()

        val stacktrace = Stacktrace()
        val stackTraceArray = e?.stackTrace


        var stackTraceList: ArrayList<StackFrame>? = null

        // An empty trace leaves frames null rather than an empty list, and toEventJson then writes
        // an empty frames array.
        if (stackTraceArray != null && stackTraceArray.isNotEmpty()) {

            stackTraceList = ArrayList()
            for (stackTraceElement in stackTraceArray) {
                if (stackTraceElement != null) {
                    val stackFrame = StackFrame()
                    // Every frame is marked in-app whatever class it comes from.
                    stackFrame.inApp = true
                    stackFrame.module = stackTraceElement.className
                    stackFrame.function = stackTraceElement.methodName
                    stackFrame.fileName = stackTraceElement.fileName
                    // StackTraceElement reports a negative number when the line is unknown or the
                    // method is native, so lineNo then keeps the StackFrame default.
                    if (stackTraceElement.lineNumber >= 0) {
                        stackFrame.lineNo = stackTraceElement.lineNumber
                    }
                    stackFrame.nativeFrame = stackTraceElement.isNativeMethod
                    stackTraceList.add(stackFrame)
                }
            }
        }

        stacktrace.frames = stackTraceList

        if (thread != null) {
            info.threadId = thread.id
        }
        info.stacktrace = stacktrace
        info.type = exceptionType

        if (excepModule != null) {
            info.module = excepModule
        }

        if (excepMessage != null) {
            info.value = excepMessage
        }

        return info
    }

    /**
     * The event must not be null, or the non-null assertion throws. Each section is filled in its
     * own JSONObject and then attached to the root. Android's JSONObject.put drops the key when
     * the value is null, so any missing device, app, os, user or sdk field is left out rather than
     * written as null, and battery_level never appears.
     */
    fun toEventJson(event: Event?): JSONObject {
        val eventRootData = JSONObject()
        val contextData = JSONObject()
        val appData = JSONObject()
        val deviceData = JSONObject()
        val osData = JSONObject()
        val userData = JSONObject()
        val sdkData = JSONObject()
        val threadsRootData = JSONObject()
        val excepRootData = JSONObject()
        val debugMetaData = JSONObject()

        val contexts = event!!.crashReport
        val device = contexts?.device
        val os = contexts?.os
        val app = contexts?.app

        val eventUser = event.user

        // contexts device data

        deviceData.put("battery_level", null)
        deviceData.put("boot_time", device?.bootTime)
        deviceData.put("brand", device?.brand)
        deviceData.put("charging", device?.charging)
        deviceData.put("connection_type", device?.connectionType)
        deviceData.put("free_memory", device?.freeMemory)
        deviceData.put("id", device?.id)
        deviceData.put("language", device?.language)
        deviceData.put("low_memory", device?.lowMemory)
        deviceData.put("manufacturer", device?.manufacturer)
        deviceData.put("memory_size", device?.memorySize)
        deviceData.put("model", device?.model)
        deviceData.put("model_id", device?.modelId)
        deviceData.put("name", device?.name)

        // contexts app data
        appData.put("app_build", app?.appBuild)
        appData.put("app_identifier", app?.appIdentifier)
        appData.put("app_version", app?.appVersion)

        // contexts os data
        osData.put("build", os?.build)
        osData.put("kernel_version", os?.kernelVersion)
        osData.put("name", os?.name)
        osData.put("version", os?.version)

        // contexts data
        contextData.put("app", appData)
        contextData.put("device", deviceData)
        contextData.put("os", osData)

        // userData values
        userData.put("id", eventUser?.id)

        eventRootData.put("event_id", event.eventId)
        eventRootData.put("timestamp", event.timestamp)
        eventRootData.put("release", event.release)
        eventRootData.put("level", event.level)
        eventRootData.put("platform", event.platform)

        // sdk values
        sdkData.put("version", event.sdk?.version)
        sdkData.put("name", event.sdk?.name)
        eventRootData.put("sdk", sdkData)
        eventRootData.put("user", userData)
        eventRootData.put("contexts", contextData)


        // Tags are written only when the event has a tag map. Without one, the null put leaves out
        // "tags" entirely, and the four source and merchant entries are skipped too.
        val eventTagsMap = event.tags?.values
        val eventTagsHashmapJsonObj = eventTagsMap?.let { JSONObject(it) }
        eventTagsHashmapJsonObj?.put("source.sdk", event.sourceSdk)
        eventTagsHashmapJsonObj?.put("source.sdk.version", event.release)
        eventTagsHashmapJsonObj?.put("merchant.package", app?.appIdentifier)
        // String concatenation writes the text "null" for any missing part, e.g. a missing version
        // gives "com.example.app@null".
        eventTagsHashmapJsonObj?.put("merchant.package.version", app?.appIdentifier + "@" + app?.appVersion)

        eventRootData.put("tags", eventTagsHashmapJsonObj)

        // threads
       val threadsList = event.threads?.values?:ArrayList()
        val threadsArray = JSONArray()
        for (threadValueItem in threadsList){
            // A put that throws for one thread is logged, and only that thread is left out of the
            // array.
            try {
                val threadObj = JSONObject()
                threadObj.put("crashed", threadValueItem.crashed)
                threadObj.put("current", threadValueItem.current)
                threadObj.put("daemon", threadValueItem.daemon)
                threadObj.put("id", threadValueItem.id)
                threadObj.put("name", threadValueItem.name)
                threadObj.put("priority", threadValueItem.priority)
                threadObj.put("state", threadValueItem.state)
                threadsArray.put(threadObj)
            }catch (e:Exception){
                Log.d("PAYU","Exception"+e.message)
            }
        }
        threadsRootData.put("values",threadsArray)
        eventRootData.put("threads", threadsRootData)



        // exception
        val excepList = event.exception?.values?:ArrayList()
        val excepArray = JSONArray()
        for (excepValueItem in excepList){
            // As with threads, a failure on one exception is logged and drops only that exception
            // and its frames.
            try {
                val excepObj = JSONObject()
                excepObj.put("module", excepValueItem.module)
                excepObj.put("value", excepValueItem.value)
                excepObj.put("thread_id", excepValueItem.threadId)
                excepObj.put("type", excepValueItem.type)

                //Stacktrack
                val stacktrack = JSONObject()
                val stacktrackArray = JSONArray()

                // asReversed gives a reversed view, so frames stored as [throw site, caller, main]
                // are written as [main, caller, throw site], with the outermost call first.
                val stack = excepValueItem.stacktrace?.frames?.asReversed() ?:ArrayList()

                for (st in stack){
                    val stackObj = JSONObject()

                    stackObj.put("native", st.nativeFrame)
                    stackObj.put("filename", st.fileName)
                    stackObj.put("function", st.function)
                    stackObj.put("in_app",  st.inApp)
                    stackObj.put("lineno", st.lineNo)
                    stackObj.put("module", st.module)
                    stacktrackArray.put(stackObj)
                }

                stacktrack.put("frames", stacktrackArray)

                excepObj.put("stacktrace", stacktrack)
                excepArray.put(excepObj)
            }catch (e:Exception){
                Log.d("PAYU","Exception"+e.message)
            }
        }

        excepRootData.put("values",excepArray)
        eventRootData.put("exception",excepRootData)

        // debug_meta

        val dbgMetaArray = JSONArray()

        val dbgMetaObj = JSONObject()

        // The images array always holds exactly one entry, and its uuid key is left out when
        // proguardUuid is null.
        dbgMetaObj.put("type", "proguard")
        dbgMetaObj.put("uuid", event.proguardUuid)

        dbgMetaArray.put(dbgMetaObj)
        debugMetaData.put("images",dbgMetaArray)
        eventRootData.put("debug_meta",debugMetaData)

        return eventRootData
    }


    /**
     * Messages of 4000 characters or fewer are split only at line breaks, and the break characters
     * themselves are not logged. For a 9000-character message with no break, the pieces are
     * [0,4000), [4000,8000) and [8000,9000). An empty line between two breaks is logged as an
     * empty string.
     */
    fun logLongMessage(message: String?) {
        if (message == null || message.isEmpty()) {
            return
        }
        val lengthOfMsg = message.length
        var i = 0
        // Each logged chunk ends at the next line break or after at most 4000 characters
        var nextNewLineIndex = message.indexOf('\n')
        if (nextNewLineIndex == -1) {
            nextNewLineIndex = lengthOfMsg
        }
        while (i < lengthOfMsg) {
            // The piece ends at whichever comes first: the next break or 4000 characters after the
            // start.
            val nextLogStartIndex = Math.min(nextNewLineIndex, i + 4000)
            // Check for logging availability and log a message.
            if (Log.isLoggable("PAYU", Log.VERBOSE)) {
                val logMsg = message.substring(i, nextLogStartIndex)
                Log.v("PAYU", logMsg)
            }
            // The piece reached the line break, so the next piece starts one character past it.
            if (nextLogStartIndex >= nextNewLineIndex) {
                i = nextNewLineIndex + 1
                // Find the line break that ends the next line.
                nextNewLineIndex = message.indexOf('\n', i)
                if (nextNewLineIndex == -1) {
                    nextNewLineIndex = lengthOfMsg
                }
            } else {
                // The line is longer than 4000 characters, so the next piece carries on within the
                // same line.
                i = nextLogStartIndex
            }
        }
    }

    /** Returns the first three dot-separated parts of the name, or an empty string if it has fewer. */
    fun truncatePackageName(packageName: String?): String {
        val splitArray = packageName?.split(".")
        var packagePrefix = ""
        // For example, "com.payu.ui.model" gives "com.payu.ui", and "com.payu" gives "".
        if (splitArray != null && splitArray.size > 2) {
            for (index in 0..2) {
                packagePrefix += splitArray[index]
                if (index != 2) {
                    packagePrefix += "."
                }
            }
        }
        return packagePrefix
    }

    /**
     * The argument is a fully qualified class name. It is loaded with the class loader of
     * CrashManager, and its public VERSION_NAME field is read. Because the field is static, the
     * object passed to get is ignored. A missing class or field, or any other exception, is logged
     * and gives "". If the class loader is null, the safe-call chain ends in null.toString(),
     * which returns "null".
     */
    fun getLibraryVersion(packageName: String): String {

        //Get library version from library using package path
        try {
            val classLoader = CrashManager::class.java.classLoader
            val loadClass = classLoader?.loadClass(packageName)
            val field = loadClass?.getField("VERSION_NAME")
            // The field is read once for this log line and then again for the return value.
            logLongMessage(
                "Version Name" + field?.get(
                    loadClass
                ))

            return loadClass?.getField("VERSION_NAME")?.get(
                loadClass
            ).toString()
        } catch (e: Exception) {
            logLongMessage(
                CrashLogHelper::class.java.canonicalName + "Exception " + e.message)
        }
        return ""

    }

    /** Returns the SDK package prefix plus the "|"-separated prefixes configured in the application meta-data. */
    fun getPackagePrefixes(context: Context?): ArrayList<String> {
        val list: ArrayList<String> = ArrayList()
        list.add("com.payu.")

        // An unknown package name makes getApplicationInfo throw, and only the SDK prefix is
        // returned.
        val applicationInfo: ApplicationInfo? = try {
            context?.packageManager?.getApplicationInfo(context.packageName,PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.v("Exception", e.message.toString())
            return list
        }

        val bundle: Bundle? = try {
            applicationInfo?.metaData;
        } catch (e: PackageManager.NameNotFoundException) {
            Log.v("Exception", e.message.toString())
            return list
        }

        // When the context is null, the safe calls leave the bundle null, so the method also
        // returns here.
        if (bundle == null) {
            return list
        }


        try {
            // The earlier return on a null bundle means the context is not null here, so the
            // assertion cannot fail. The meta-data key name comes from a string resource. An
            // absent key gives "", which splits into a single empty entry that is filtered out
            // below. For example, "com.foo.|org.bar." gives ["com.payu.", "com.foo.", "org.bar."].
            val packagePrefixes: String = bundle.getString(context!!.getString(R.string.payu_sentry_package_name), "")
            for (str in packagePrefixes.split("|")) {
                // An empty entry would match every exception type
                if (str.isNotEmpty()) {
                    list.add(str)
                }
            }
            return list
        } catch (e: PackageManager.NameNotFoundException) {
            Log.v("Exception", e.message.toString())
            return list
        }
    }

    /**
     * The match uses contains rather than startsWith, so a prefix anywhere in the type matches,
     * e.g. "com.payu." matches "x.com.payu.Y". A null type always gives false. The prefix list is
     * rebuilt from the package manager on every call.
     */
    fun matchesPackagePrefix(context: Context?, exceptionType: String?): Boolean {
        val packagePrefixes: ArrayList<String> = getPackagePrefixes(context)
        for (prefix in packagePrefixes) {
            if (exceptionType != null) {
                if (exceptionType.contains(prefix)) {
                    return true
                }
            }
        }
        return false
    }

}
