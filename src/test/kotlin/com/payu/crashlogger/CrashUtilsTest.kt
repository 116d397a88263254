/*
 * Checks CrashUtils helpers under Robolectric: walking a cause chain into exception entries,
 * reading a user id from ANDROID_ID, building the thread list at crash time, and reading charging
 * state and connection type from the device.
 */
package com.payu.crashlogger

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import com.payu.crashlogger.request.ThreadInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class CrashUtilsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun causeChainIsWalkedOnceAndEndsAtSkipStackException() {
        val outer = IllegalStateException("outer")
        val inner = IllegalArgumentException("inner", outer)
        // The causes form a loop, outer to inner to outer, yet only two entries come out, so an
        // exception already seen ends the walk.
        outer.initCause(inner)
        assertEquals(listOf("outer", "inner"), CrashUtils.getExceptionEntries(outer).map { it.value })

        // A SkipStackException cause ends the walk with an entry whose value is "" and whose type
        // and thread id are null; the inner exception behind it is not listed.
        val skipped = CrashUtils.getExceptionEntries(RuntimeException("top", SkipStackException().initCause(inner)))
        assertEquals(listOf("top", ""), skipped.map { it.value })
        assertEquals(listOf(null, null), listOf(skipped[1].type, skipped[1].threadId))
    }

    @Test
    fun sharedAndroidIdGivesNoUserId() {
        // This value gives no user id, while any other value, such as "5f2a", is returned as it
        // is.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774D56D682E549C")
        assertNull(CrashUtils.getUserId(app))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2a")
        assertEquals("5f2a", CrashUtils.getUserId(app))
    }

    @Test
    fun threadListAddsTheCrashingThreadAndMarksTheMainOne() {
        val main = Looper.getMainLooper().thread
        var threads = listOf<ThreadInfo>()
        // The map holds only the main thread; the calling thread is added with crashed true, and
        // the main thread is the one marked current.
        val crashing = Thread { threads = CrashUtils.getThreadInfoList(mutableMapOf(main to arrayOf()))!! }
        crashing.apply { start() }.join()

        assertEquals(listOf(main.id to false, crashing.id to true), threads.map { it.id to it.crashed })
        assertEquals(main.id, threads.single { it.current }.id)
        // An empty thread map gives null, not an empty list.
        assertNull(CrashUtils.getThreadInfoList(mutableMapOf()))
    }

    @Test
    fun deviceInfoReadsChargingAndConnection() {
        // A sticky battery broadcast plugged into USB makes charging true.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The active network gets a Wi-Fi transport, which is reported as "wifi".
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })

        val device = CrashUtils.getDeviceInfo(app)
        assertTrue(device.charging)
        assertEquals("wifi", device.connectionType)
    }
}
