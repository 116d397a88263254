/*
 * Drives CrashManager end to end: init installs the crash handler, crashes happen on fresh
 * threads, and the kept events are read back from the SharedPreferences JSON array. Before each
 * test a recording default handler is installed, so after init the test can see what CrashManager
 * passed on and what the store held at that moment. The LogCache singleton is cleared by
 * reflection because each test gets a new application. For sending, a MockWebServer over HTTPS
 * plays the Sentry store, and restart() runs init again with the test certificate trusted.
 */
package com.payu.crashlogger

import android.app.Application
import android.content.Context
import android.os.Bundle
import com.example.app.AppCrash
import com.payu.crashlogger.cache.LogCache
import com.payu.india.Checkout
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class CrashManagerTest {

    private lateinit var app: Application
    /**
     * Captured when the test instance is created, before setUp replaces it, so tearDown can put it
     * back.
     */
    private val original = Thread.getDefaultUncaughtExceptionHandler()
    private var forwarded: Throwable? = null
    /** What the store held each time the previous handler got a crash. */
    private val storedWhenForwarded = mutableListOf<String>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // As an app's manifest would give: a version name and a meta-data bundle.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            versionName = "2.0"
            // An empty bundle is needed so that later metaData() calls return a bundle to write
            // keys into.
            applicationInfo!!.metaData = Bundle()
        }
        // LogCache keeps one instance per process; each test has a new application.
        LogCache::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Installed before init, so it is the handler CrashManager forwards to; recording stored()
        // here lets a test prove the event was written before forwarding.
        Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
            forwarded = throwable
            storedWhenForwarded += stored()
        }
    }

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original)
    }

    /**
     * This is the preferences file and key the cache writes to; an empty string means nothing is
     * stored.
     */
    private fun stored(): String = app.getSharedPreferences("PAYU_CRASHLYTICS_APP_PREF", Context.MODE_PRIVATE)
        .getString("KEY_PAYU_LOGS", "")!!

    /**
     * An empty store is read as an empty array, so length() is 0.
     */
    private fun events() = JSONArray(stored().ifEmpty { "[]" })

    /**
     * The crash handler runs on the crashing thread before it ends, so join returns only after
     * storing and forwarding are done.
     */
    private fun crash(runnable: Runnable) = Thread(runnable).apply { start() }.join()

    private fun metaData() = shadowOf(app.packageManager)
        .getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData

    @Test
    fun initInstallsHandlerAndTagsPresentModules() {
        CrashManager.init(app)
        // Checkout lives under com.payu., and com.payu.india.BuildConfig is on the test classpath,
        // so the event is kept and tagged pgsdk 7.1.0.
        crash(Checkout())

        assertEquals("7.1.0", events().getJSONObject(0).getJSONObject("tags").getString("pgsdk"))
    }

    @Test
    fun crashInPayuClassIsStoredBeforeItIsForwarded() {
        CrashManager.init(app)
        crash(Checkout())

        val event = events().also { assertEquals(1, it.length()) }.getJSONObject(0)
        // event_id is 32 lowercase hex characters.
        assertTrue(event.getString("event_id").matches(Regex("[0-9a-f]{32}")))
        assertEquals("fatal", event.getString("level"))
        assertEquals("java", event.getString("platform"))
        assertEquals("com.payu.india@7.1.0", event.getString("release"))
        assertEquals("com.payu.india", event.getJSONObject("tags").getString("source.sdk"))
        assertEquals(app.packageName, event.getJSONObject("tags").getString("merchant.package"))
        val values = event.getJSONObject("exception").getJSONArray("values")
        // The cause chain is written outermost first: the thrown exception, then its cause.
        assertEquals(listOf("payment failed", "bad amount"), (0..1).map { values.getJSONObject(it).getString("value") })
        val frames = values.getJSONObject(0).getJSONObject("stacktrace").getJSONArray("frames")
        // Frames run from the outermost call, the thread's own run, to the throwing Checkout frame
        // last.
        assertEquals("java.lang.Thread", frames.getJSONObject(0).getString("module"))
        assertEquals("com.payu.india.Checkout", frames.getJSONObject(frames.length() - 1).getString("module"))
        assertEquals("Android", event.getJSONObject("contexts").getJSONObject("os").getString("name"))
        assertTrue(forwarded is IllegalStateException)
        // The store as seen inside the previous handler equals the final store, so the event was
        // written before forwarding and nothing changed it afterwards.
        assertEquals(listOf(stored()), storedWhenForwarded)
    }

    @Test
    fun appWithoutVersionNameStillStoresAndForwardsTheCrash() {
        // A missing version name is written as app_version "0.0", and the crash is still
        // forwarded.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = null
        CrashManager.init(app)
        crash(Checkout())

        assertEquals("0.0", events().getJSONObject(0).getJSONObject("contexts").getJSONObject("app").getString("app_version"))
        assertTrue(forwarded is IllegalStateException)
    }

    @Test
    fun crashOutsideConfiguredPackagesIsOnlyForwarded() {
        CrashManager.init(app)
        // AppCrash lives under com.example.app, which matches no prefix, so nothing is stored.
        crash(AppCrash())

        assertEquals(0, events().length())
        assertTrue(forwarded is UnsupportedOperationException)
    }

    @Test
    fun withoutContextCrashIsOnlyForwarded() {
        // Without an app context, handleUncaughtException passes the crash to the given handler
        // and stores nothing.
        CrashManager.appContext = null
        val failure = IllegalStateException("before init")
        CrashManager.handleUncaughtException({ _, throwable -> forwarded = throwable }, Thread.currentThread(), failure)

        assertEquals(0, events().length())
        assertEquals(failure, forwarded)
    }

    @Test
    fun appPackagesFromMetaDataAreKeptWithTheirProguardUuid() {
        // Adding the app's package as a prefix makes AppCrash kept as well.
        metaData().putString("payu_sentry_package_name", "com.example.app.")
        CrashManager.init(app)
        crash(AppCrash())
        // The proguard uuid is looked up by package at crash time, so only the second crash, made
        // after this key is set, carries a uuid.
        metaData().putString("io.sentry.uuid.com.example.app", "0f3b-uuid")
        crash(AppCrash())

        val images = (0..1).map { events().getJSONObject(it).getJSONObject("debug_meta").getJSONArray("images").getJSONObject(0) }
        assertFalse(images[0].has("uuid"))
        assertEquals("0f3b-uuid", images[1].getString("uuid"))
    }

    /**
     * One certificate names localhost: the server presents it, and restart() trusts it.
     */
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

    /** A crash kept at the first start, and a Sentry peer named in the app's meta-data. */
    private fun keptEventAndSentry(vararg answers: MockResponse) = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        answers.forEach { enqueue(it) }
        start()
        // The store URL and key are put into meta-data before init, so the send reads them on the
        // next start.
        metaData().putString("payu_sentry_url", url("/api/1/store/").toString())
        metaData().putString("payu_sentry_key", "public-key")
        CrashManager.init(app)
        // This first start keeps one crash event in the store; nothing is sent yet.
        crash(Checkout())
    }

    /** The next start: init hands the kept events on, and the sends are waited for. */
    private fun restart() {
        // The process-wide default socket factory is swapped to trust the test certificate and
        // restored in finally, so later tests keep the usual trust.
        val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        try {
            CrashManager.init(app)
            // Waits for every child job of CrashManager.scope, so the sends are finished before
            // anything is asserted.
            runBlocking { CrashManager.scope.coroutineContext.job.children.toList().joinAll() }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        }
    }

    @Test
    fun initSendsKeptEventsToSentry() {
        val server = keptEventAndSentry(MockResponse.Builder().body("{\"id\":\"abc\"}").build())
        restart()
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!

        assertTrue(request.headers["X-Sentry-Auth"]!!.endsWith("sentry_key=public-key"))
        assertEquals("com.payu.india@7.1.0", JSONObject(request.body!!.utf8()).getString("release"))
        // init takes the kept events out of the store, and an answer with an id means nothing is
        // put back, leaving 0.
        assertEquals(0, events().length())
        server.close()
    }

    @Test
    fun eventIsKeptWhenSentryFailsOrCannotBeReached() {
        // A 500 answer has no id, so the event is put back in the store.
        val server = keptEventAndSentry(MockResponse.Builder().code(500).build())
        restart()
        assertEquals(1, events().length())

        server.close()
        // With the server closed the send cannot connect; the event is taken out and put back
        // once, so the count stays at 1, not 2.
        restart()
        assertEquals(1, events().length())
    }
}
