/*
 * Posts a JSON body to an HTTPS endpoint with a Sentry auth header and returns the parsed JSON
 * reply. The first try block builds the connection and writes the body, closing the output stream
 * on every path. The second block reads the reply only if a connection was built. The result
 * depends on the outcome: a parsed object on HTTP 200, the sent body on any other status, null on
 * an exception while reading, and an empty object when setup failed. The companion holds one
 * shared instance.
 */
package com.payu.crashlogger.network

import com.payu.crashlogger.CrashLogHelper
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

internal class HttpClient {

    fun post(
        urlString: String?,
        body: JSONObject?,
        callTimeout: Int,
        sentryKey: String?
    ): JSONObject? {
        var outputStream: OutputStream? = null
        val connection = try {
            val url = URL(urlString)
            // A non-HTTPS URL fails this cast, and the catch below turns that into a null
            // connection.
            val urlConnection = url.openConnection() as HttpsURLConnection
            urlConnection.doOutput = true
            urlConnection.requestMethod = "POST"
            // -1 keeps the platform's default connect timeout. The read timeout is never set here.
            if (callTimeout != -1) urlConnection.connectTimeout = callTimeout
            urlConnection.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded"
            )
            urlConnection.setRequestProperty(
                "X-Sentry-Auth",
                "Sentry sentry_version=7,sentry_client=com.payu.crashlogger/1.1.8,sentry_key=$sentryKey"
            )
            // Content-Length below counts UTF-8 bytes, not characters; for example "é" adds 2.
            val postData = body?.toString()?.toByteArray(Charsets.UTF_8)
            if (postData != null) {
                urlConnection.setRequestProperty("Content-Length", postData.size.toString())
            }
            // Opening the stream connects, so all request settings must be made before
            outputStream = urlConnection.getOutputStream()
            if (postData != null) {
                outputStream?.write(postData)
            }

            urlConnection
        } catch (e: Exception) {
            CrashLogHelper.logLongMessage("Ex ${e.message}")
            null
        } finally {
            try {
                outputStream?.close()
            } catch (e: IOException) {
                CrashLogHelper.logLongMessage("Ex ${e.message}")
            }
        }

        var inputStream: BufferedInputStream? = null
        var response = JSONObject()
        try {
            if (connection == null) {
                CrashLogHelper.logLongMessage("Http null")
            } else {
                CrashLogHelper.logLongMessage("Http Call to Server")
                // Reading responseCode waits for the server's reply. Any status other than 200,
                // including other 2xx codes, returns the body that was sent.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    CrashLogHelper.logLongMessage("Error ")
                    return body
                }
                inputStream = BufferedInputStream(connection.inputStream)
                val responseString = readStream(inputStream)
                // A reply that is not a JSON object throws, so the catch returns null.
                response = JSONObject(responseString)
                CrashLogHelper.logLongMessage("Data $responseString")
                CrashLogHelper.logLongMessage("response $response")
                CrashLogHelper.logLongMessage("Http Response ${connection.responseCode}")
            }
        } catch (e: Exception) {
            CrashLogHelper.logLongMessage("Ex ${e.message}")
            return null
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                CrashLogHelper.logLongMessage("Ex ${e.message}")
            }
        }
        return response
    }

    private fun readStream(inputStream: BufferedInputStream): String {
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        val stringBuilder = StringBuilder()
        // forEachLine drops line breaks, so a reply spread over several lines is joined with no
        // separator.
        bufferedReader.forEachLine { stringBuilder.append(it) }
        return stringBuilder.toString()
    }

    internal companion object {

        val instance = HttpClient()

    }
}
