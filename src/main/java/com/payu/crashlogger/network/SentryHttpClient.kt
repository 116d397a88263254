/*
 * Sends a JSON payload by HTTPS POST with a Sentry auth header and reads back a JSON reply. `post`
 * works in two phases: the first opens the connection, sets headers and writes the body, and the
 * second reads the status and response only if the first left a connection. A failure in the first
 * phase is passed on by nulling the connection variable. `readText` turns the response stream into
 * one string for parsing, and each step logs through CrashLogHelper.
 */
package com.payu.crashlogger.network

import com.payu.crashlogger.CrashLogHelper
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object SentryHttpClient {
    /**
     * Posts the body to the given Sentry endpoint. Returns the parsed response on HTTP 200,
     * the original body on any other status, an empty object when no connection could be
     * opened, and null when reading the response fails.
     */
    fun post(
        url: String?,
        body: JSONObject?,
        timeout: Int,
        sentryKey: String?
    ): JSONObject? {
        // Stays an empty object when the first phase fails, since the second phase then only logs.
        var response = JSONObject()
        val bodyString: String? = body?.toString()
        var output: OutputStream? = null
        var httpsURLConnection: HttpsURLConnection? = null
        try {
            // A null or malformed url, or a plain http URL that fails this cast, throws here and
            // lands in the catch below.
            httpsURLConnection = URL(url).openConnection() as HttpsURLConnection
            httpsURLConnection.doOutput = true
            httpsURLConnection.requestMethod = "POST"
            // -1 keeps the connection's default connect timeout; no read timeout is set in either
            // case.
            if (timeout != -1) {
                httpsURLConnection.connectTimeout = timeout
            }
            httpsURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            httpsURLConnection.setRequestProperty(
                "X-Sentry-Auth",
                "Sentry sentry_version=7,sentry_client=com.payu.crashlogger/1.1.9,sentry_key=$sentryKey"
            )
            if (bodyString != null) {
                // Counts UTF-8 bytes, not characters, so a body holding "é" adds 2 to the length,
                // not 1.
                httpsURLConnection.setRequestProperty("Content-Length", bodyString.toByteArray(Charsets.UTF_8).size.toString())
            }
            if (bodyString != null) {
                output = httpsURLConnection.outputStream
                output.write(bodyString.toByteArray(Charsets.UTF_8))
            }
        } catch (e: Exception) {
            CrashLogHelper.logLongMessage("Ex ${e.message}")
            // Nulling the connection makes the second phase skip reading, so any setup or write
            // error yields the empty response.
            httpsURLConnection = null
        } finally {
            if (output != null) {
                try {
                    output.close()
                } catch (e: IOException) {
                    CrashLogHelper.logLongMessage("Ex ${e.message}")
                }
            }
        }

        var bufferedInputStream: BufferedInputStream? = null
        try {
            if (httpsURLConnection == null) {
                CrashLogHelper.logLongMessage("Http null")
            } else {
                CrashLogHelper.logLongMessage("Http Call to Server")
                // Reading responseCode completes the request; any status but 200, including other
                // 2xx codes, hands back the caller's body.
                if (httpsURLConnection.responseCode != HttpURLConnection.HTTP_OK) {
                    CrashLogHelper.logLongMessage("Error ")
                    return body
                }
                bufferedInputStream = BufferedInputStream(httpsURLConnection.inputStream)
                val responseText: String = readText(bufferedInputStream)
                // Text that is not a JSON object throws here and is turned into a null return by
                // the catch below.
                response = JSONObject(responseText)
                CrashLogHelper.logLongMessage("Data $responseText")
                CrashLogHelper.logLongMessage("response $response")
                CrashLogHelper.logLongMessage("Http Response ${httpsURLConnection.responseCode}")
            }
        } catch (e: Exception) {
            CrashLogHelper.logLongMessage("Ex ${e.message}")
            return null
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close()
                } catch (e: IOException) {
                    CrashLogHelper.logLongMessage("Ex ${e.message}")
                }
            }
        }
        return response
    }

    /**
     * Lines are joined with no separator, so newlines are dropped; the reader uses the platform
     * default charset, and forEachLine closes it and the stream when done.
     */
    fun readText(inputStream: BufferedInputStream): String {
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        val stringBuilder: StringBuilder = StringBuilder()
        bufferedReader.forEachLine { stringBuilder.append(it) }
        return stringBuilder.toString()
    }
}
