/*
 * Calls the backend's article, reply, chat and channel-auth endpoints with HttpURLConnection,
 * making one blocking request per call, so it must stay off the main thread. Every method goes
 * through request, which sends an optional JSON body, throws ApiException for a non-2xx status and
 * returns the body text. parse then turns that text into the wanted type, and path segments are
 * URL-encoded first.
 */
package com.melvinia.beacon.internal.data.remote

import articles.ArticleDetails
import json.ParserFactory
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventsApi
import com.melvinia.beacon.internal.data.remote.chat.MessageCountApi
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The Beacon backend over HTTP, at [baseUrl]. A reply other than 2xx throws [ApiException].
 */
class BeaconApiClient(
    private val baseUrl: String,
    private val parserFactory: ParserFactory
) {

    /**
     * Keeps the status code so callers can tell a 404 from other failures.
     */
    class ApiException(val code: Int, message: String) : IOException("HTTP $code: $message")

    /**
     * Serializes the small request bodies, which are built as maps.
     */
    private val mapParser = parserFactory.create(Map::class.java)

    fun getArticle(articleId: String): ArticleDetails =
        parse(request("GET", "/articles/${encode(articleId)}"), ArticleDetails::class.java)

    fun rateArticle(articleId: String, ratingId: String, isPositive: Boolean) {
        val body = mapParser.toJson(mapOf("ratingId" to ratingId, "positive" to isPositive))
        request("POST", "/articles/${encode(articleId)}/ratings", body)
    }

    fun sendReply(conversationId: String, message: String, attachmentNames: List<String>) {
        val body = mapParser.toJson(mapOf("message" to message, "attachments" to attachmentNames))
        request("POST", "/conversations/${encode(conversationId)}/replies", body)
    }

    fun getChatEvent(chatId: String, eventId: String): ChatEventApi =
        parse(request("GET", "/chats/${encode(chatId)}/events/${encode(eventId)}"), ChatEventApi::class.java)

    fun getChatEvents(chatId: String): List<ChatEventApi> =
        parse(request("GET", "/chats/${encode(chatId)}/events"), ChatEventsApi::class.java).events

    fun getMessageCount(chatId: String): Int =
        parse(request("GET", "/chats/${encode(chatId)}/events/count"), MessageCountApi::class.java).count

    /**
     * Returns the auth JSON that the Pusher client sends with its subscription.
     */
    fun authorizePusherChannel(socketId: String, channelName: String): String {
        val body = mapParser.toJson(mapOf("socket_id" to socketId, "channel_name" to channelName))
        return request("POST", "/pusher/auth", body)
    }

    /**
     * A null parse result becomes an IOException, so callers get either a value or an exception.
     */
    private fun <T> parse(json: String, type: Class<T>): T =
        parserFactory.create(type).fromJson(json) ?: throw IOException("Empty reply")

    /**
     * Uses form encoding, so a space becomes + rather than %20.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun request(method: String, path: String, body: String? = null): String {
        // Trimming trailing slashes keeps the join to one slash; for example, api/ plus /chats
        // gives api/chats.
        val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body goes out as UTF-8 bytes.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading the status code waits for the response.
            val code = connection.responseCode
            if (code !in 200..299) {
                // The error stream can be null, and then the message falls back to the status
                // line's text, or to empty.
                val error = connection.errorStream?.bufferedReader()?.use { it.readText() }
                throw ApiException(code, error ?: connection.responseMessage.orEmpty())
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs after a return and after a throw alike, so the connection is released on both
            // paths.
            connection.disconnect()
        }
    }
}
