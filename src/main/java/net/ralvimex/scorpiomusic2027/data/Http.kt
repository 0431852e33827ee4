/*
 * Sends one blocking request per call through HttpURLConnection. get may attach a Cookie header,
 * postJson sends a JSON body by POST, and both return the status code with the raw body bytes.
 */
package net.ralvimex.scorpiomusic2027.data

import java.net.HttpURLConnection
import java.net.URL

/** Blocking HTTP over java.net; error statuses come back with their body too. */
object Http {
    class Response(val status: Int, val body: ByteArray)

    fun get(url: String, cookie: String?) = send(url, cookie, null)

    fun postJson(url: String, body: String) = send(url, null, body)

    private fun send(url: String, cookie: String?, json: String?): Response {
        val c = URL(url).openConnection() as HttpURLConnection
        cookie?.let { c.setRequestProperty("Cookie", it) }
        json?.let { body ->
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = c.responseCode
        /**
         * Statuses from 400 up are read from errorStream, where reading inputStream would throw; a
         * null stream gives an empty body.
         */
        val body = (if (status < 400) c.inputStream else c.errorStream)?.use { it.readBytes() }
        return Response(status, body ?: ByteArray(0))
    }
}
