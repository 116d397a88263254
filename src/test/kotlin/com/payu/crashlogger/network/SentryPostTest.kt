/*
 * Runs one shared check against HttpSender.post and SentryHttpClient.post over real HTTPS to a
 * MockWebServer: a 200 answer is parsed and returned, any other status returns the very request
 * body object, and a failed connection returns an empty JSONObject.
 */
package com.payu.crashlogger.network

import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class SentryPostTest {

    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val serverSockets = HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory()
    private val server = MockWebServer()
    /**
     * Captured when the test instance is created, so tearDown can restore it after setUp replaces
     * it.
     */
    private val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    @Before
    fun setUp() {
        server.useHttps(serverSockets)
        // The posts open plain HttpsURLConnections, so the default factory must trust the test
        // certificate for them to reach the server.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
    }

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        server.close()
    }

    /** 200 gives the parsed answer, another status the request body, no connection an empty object. */
    private fun checkPost(post: (url: String, body: JSONObject, key: String) -> JSONObject?) {
        server.enqueue(MockResponse.Builder().body("{\"id\":\"e1\"}").build())
        // The second queued answer is a 403, to check the non-200 path.
        server.enqueue(MockResponse.Builder().code(403).build())
        server.start()
        val url = server.url("/api/1/store/").toString()
        val body = JSONObject().put("event_id", "e1")

        assertEquals("e1", post(url, body, "k1")!!.getString("id"))
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        // The auth header ends with the key, written as ",sentry_key=k1".
        assertTrue(request.headers["X-Sentry-Auth"]!!.endsWith(",sentry_key=k1"))
        assertEquals(body.toString(), request.body!!.utf8())
        // On a non-200 status the same body instance comes back, not a copy.
        assertSame(body, post(url, body, "k1"))
        // The server is started and closed at once, to get a URL with nothing listening.
        val closed = MockWebServer().run { useHttps(serverSockets); start(); close(); url("/api/1/store/").toString() }
        assertEquals(0, post(closed, body, "k1")!!.length())
    }

    @Test
    fun httpSenderPost() = checkPost { url, body, key -> HttpSender.post(url, body, 5000, key) }

    @Test
    fun sentryHttpClientPost() = checkPost { url, body, key -> SentryHttpClient.post(url, body, 5000, key) }
}
