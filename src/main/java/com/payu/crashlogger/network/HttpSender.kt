/*
 * Sends a JSON body by HTTPS POST with a Sentry auth header and returns the parsed JSON reply. A
 * failure while the connection is being set up is logged and gives an empty JSONObject. A non-200
 * status returns the request body itself instead of a reply.
 */
package com.payu.crashlogger.network

import com.payu.crashlogger.CrashLogHelper
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.io.forEachLine

object HttpSender {

    fun post(url: String?, body: JSONObject? = null, timeOut: Int = -1, sentryKey: String?): JSONObject {

        val logsJsonString = body?.toString()

        val urlConnection = try {
            (URL(url).openConnection() as HttpsURLConnection).apply {
                doOutput = true
                requestMethod = "POST"
                // A value of -1 leaves the connect timeout unset, and the read timeout is never
                // set.
                if (timeOut != -1) {
                    connectTimeout = timeOut
                }
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                setRequestProperty(
                    "X-Sentry-Auth",
                    "Sentry sentry_version=7,sentry_client=com.payu.crashlogger/1.1.3,sentry_key=$sentryKey"
                )
                logsJsonString?.let {
                    setRequestProperty("Content-Length", logsJsonString.toByteArray().size.toString())
                    // Writing to outputStream opens the connection, so every request header must
                    // be set before this line.
                    outputStream.write(it.toByteArray())
                }
            }
        } catch (e: Exception) {
            CrashLogHelper.logLongMessage("Ex ${e.message}")
            null
        }
        urlConnection?.run {
            CrashLogHelper.logLongMessage("Http Call to Server")

            // Reading responseCode sends the request and waits for the reply.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                CrashLogHelper.logLongMessage("Error ")
                return body!!
            }

            val inputStream = BufferedInputStream(this.inputStream)
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            val stringBuilder = StringBuilder()
            // Lines are joined with their line breaks dropped, and JSONObject throws if the text
            // is not one JSON object.
            bufferedReader.forEachLine(StringAppender(stringBuilder))
            val data = stringBuilder.toString()
            val response = JSONObject(data)
            CrashLogHelper.logLongMessage("Data $data")
            CrashLogHelper.logLongMessage("response $response")
            CrashLogHelper.logLongMessage("Http Response $responseCode")
            return response
        }
        CrashLogHelper.logLongMessage("Http null")
        return JSONObject()
    }
}
