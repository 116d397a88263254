/*
 * Checks that getLogs hands back the saved array and empties the store, so a second call, like a
 * call on a fresh cache, returns an empty array.
 */
package com.payu.crashlogger.cache

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogCacheTest {

    @Test
    fun getLogsReturnsTheKeptEventsAndClearsThem() {
        val cache = LogCache(RuntimeEnvironment.getApplication())
        assertEquals(0, cache.getLogs().length())
        cache.saveLogs(JSONArray().put("e1").put("e2"))

        assertEquals("[\"e1\",\"e2\"]", cache.getLogs().toString())
        assertEquals(0, cache.getLogs().length())
    }
}
