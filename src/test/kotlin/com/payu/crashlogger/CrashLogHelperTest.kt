/*
 * Tests CrashLogHelper under Robolectric: how an Event becomes Sentry JSON, how a throwable
 * becomes an exception entry, how long log text is split, how package prefixes are read from
 * meta-data and how a module's version is found by reflection. The shared `failure` has a fixed
 * two-element stack, so frame order, line numbers and native flags can be checked exactly.
 */
package com.payu.crashlogger

import android.os.Bundle
import android.util.Log
import com.payu.crashlogger.request.AppInfo
import com.payu.crashlogger.request.Contexts
import com.payu.crashlogger.request.Device
import com.payu.crashlogger.request.Event
import com.payu.crashlogger.request.ExceptionInfo
import com.payu.crashlogger.request.Os
import com.payu.crashlogger.request.Tags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CrashLogHelperTest {

    private val failure = IllegalStateException("boom").apply {
        stackTrace = arrayOf(
            StackTraceElement("com.shop.Cart", "pay", "Cart.kt", 12),
            StackTraceElement("com.shop.Native", "hash", null, -2)
        )
    }

    @Test
    fun toEventJsonWritesContextsTagsFramesAndUuid() {
        val event = Event().apply {
            // AppInfo takes build, identifier and version in that order; Os's second argument is
            // the one written as kernel_version.
            crashReport = Contexts(AppInfo("3", "com.shop", "1.2"), Device().apply { modelId = "AB1" }, Os("fp", "6.1", "Android", "35"))
            tags = Tags().apply { values = mapOf("pgsdk" to "7.1.0") }
            sourceSdk = "com.payu.india"
            release = "com.payu.india@7.1.0"
            // A null thread is passed, so the entry carries no thread id.
            exception = ExceptionInfo(listOf(CrashLogHelper.buildExceptionInfo(failure, null)))
            proguardUuid = "uuid-1"
        }
        val json = CrashLogHelper.toEventJson(event)

        assertEquals("AB1", json.getJSONObject("contexts").getJSONObject("device").getString("model_id"))
        assertEquals("6.1", json.getJSONObject("contexts").getJSONObject("os").getString("kernel_version"))
        val tags = json.getJSONObject("tags")
        assertEquals(listOf("7.1.0", "com.payu.india", "com.shop@1.2"),
            listOf(tags["pgsdk"], tags["source.sdk"], tags["merchant.package.version"]))
        val frames = json.getJSONObject("exception").getJSONArray("values").getJSONObject(0)
            .getJSONObject("stacktrace").getJSONArray("frames")
        // The JSON frames run opposite to the throwable's stack: the last element,
        // com.shop.Native, comes first, while buildExceptionInfo itself keeps the stack order, as
        // the next test shows.
        assertEquals("com.shop.Native", frames.getJSONObject(0).getString("module"))
        // proguardUuid is written as the uuid of the first image under debug_meta.
        assertEquals("uuid-1", json.getJSONObject("debug_meta").getJSONArray("images").getJSONObject(0).getString("uuid"))
        // An Event with no tags gets no "tags" key at all, not an empty object.
        assertFalse(CrashLogHelper.toEventJson(Event()).has("tags"))
    }

    @Test
    fun buildExceptionInfoSplitsTypeAndKeepsFrames() {
        val info = CrashLogHelper.buildExceptionInfo(failure, Thread.currentThread())

        // The class name is split at its last dot: the simple name becomes type, the package
        // becomes module, and the message becomes value.
        assertEquals(listOf("IllegalStateException", "java.lang", "boom"), listOf(info.type, info.module, info.value))
        assertEquals(Thread.currentThread().id, info.threadId)
        val frames = info.stacktrace!!.frames!!
        assertEquals(listOf("Cart.kt", 12, false), listOf(frames[0].fileName, frames[0].lineNo, frames[0].nativeFrame))
        assertEquals(listOf(null, true), listOf(frames[1].lineNo, frames[1].nativeFrame))

        // A null throwable still gives a stacktrace object, but with null frames, and a null type
        // and thread id.
        val empty = CrashLogHelper.buildExceptionInfo(null, null)
        assertEquals(listOf(null, null, null), listOf(empty.type, empty.threadId, empty.stacktrace!!.frames))
    }

    @Test
    fun logLongMessageLogsLineByLineInChunksOf4000() {
        // Without this, ShadowLog would not keep the "PAYU" messages for the check below.
        ShadowLog.setLoggable("PAYU", Log.VERBOSE)
        CrashLogHelper.logLongMessage("first\n" + "x".repeat(9000))

        // Text is split at newlines first, then each line into pieces of at most 4000: "first" is
        // 5 characters, and 9000 x's become 4000, 4000 and 1000.
        assertEquals(listOf(5, 4000, 4000, 1000), ShadowLog.getLogsForTag("PAYU").map { it.msg.length })
    }

    @Test
    fun packagePrefixesComeFromMetaDataAndMatchAnywhere() {
        val app = RuntimeEnvironment.getApplication()
        // Meta-data is set on the shadow's package info so that getApplicationInfo on the app sees
        // it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("payu_sentry_package_name", "com.shop.||org.lib.") }

        // The meta-data value is split at "||", and "com.payu." always leads the list ahead of the
        // configured prefixes.
        assertEquals(listOf("com.payu.", "com.shop.", "org.lib."), CrashLogHelper.getPackagePrefixes(app))
        // "x.org.lib.Y" matches "org.lib." though it does not start with it, so the match is a
        // containment test.
        assertTrue(CrashLogHelper.matchesPackagePrefix(app, "x.org.lib.Y"))
        assertFalse(CrashLogHelper.matchesPackagePrefix(app, null))
        // A null context still yields the built-in "com.payu." prefix.
        assertEquals(listOf("com.payu."), CrashLogHelper.getPackagePrefixes(null))
    }

    @Test
    fun libraryVersionIsTheStaticVersionNameOrEmpty() {
        // The version is the VERSION_NAME of the named class; a class that cannot be found gives
        // an empty string.
        assertEquals("7.1.0", CrashLogHelper.getLibraryVersion("com.payu.india.BuildConfig"))
        assertEquals("", CrashLogHelper.getLibraryVersion("com.payu.absent.BuildConfig"))
    }
}
