/*
 * Stand-in for the Beacon backend, for tests and tries on 127.0.0.1: the endpoints the project's
 * BeaconApiClient calls, over the JDK's HTTP server, from state it keeps in memory. What an agent
 * does in a chat is pushed to the chat's channels through the Pusher stand-in.
 */
package stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BeaconApiStub(private val pusher: PusherStub) {

    data class Rating(val articleId: String, val ratingId: String, val positive: Boolean)
    data class Reply(val conversationId: String, val message: String, val attachments: List<String>)
    data class Chat(val id: String, val presenceChannel: String, val privateChannel: String) {
        val events = CopyOnWriteArrayList<Map<String, Any?>>()
    }

    private val json = Moshi.Builder().build().adapter(Map::class.java)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val articles = ConcurrentHashMap<String, Map<String, Any?>>()
    private val chats = ConcurrentHashMap<String, Chat>()

    val ratings = CopyOnWriteArrayList<Rating>()
    val replies = CopyOnWriteArrayList<Reply>()
    val requests = CopyOnWriteArrayList<String>()

    /** While set, ratings, replies and channel auth are refused with these status codes. */
    @Volatile var refuseRatings = false
    @Volatile var refuseReplies = false
    @Volatile var refuseAuth = false

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    fun start(): BeaconApiStub = apply {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, mapOf("error" to e.toString()))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    fun putArticle(id: String, title: String, text: String, ratingId: String? = null) {
        articles[id] = mapOf("id" to id, "title" to title, "text" to text, "ratingId" to ratingId)
    }

    fun putChat(id: String): Chat = Chat(id, "presence-chat-$id", "private-chat-$id").also { chats[id] = it }

    fun removeChat(id: String) = chats.remove(id)

    fun agentJoins(chatId: String, agent: Map<String, Any?>) =
        chats.getValue(chatId).let { pusher.trigger(it.presenceChannel, "agent-joined", mapOf("event" to mapOf("user" to agent))) }

    fun agentTypes(chatId: String, typing: Boolean, isNote: Boolean = false) = chats.getValue(chatId).let {
        val event = if (typing) "client-user-typing" else "client-user-stopped-typing"
        pusher.trigger(it.presenceChannel, event, mapOf("event" to mapOf("user" to AGENT, "isNote" to isNote)))
    }

    /** Adds the agent's message to the chat, or replaces the one with [eventId], and announces it. */
    fun agentSends(chatId: String, eventId: String, body: String) {
        val chat = chats.getValue(chatId)
        val edit = chat.events.removeIf { it["id"] == eventId }
        chat.events.add(message(eventId, body))
        val event = if (edit) "message-updated" else "message-added"
        pusher.trigger(chat.privateChannel, event, mapOf("chatId" to chatId, "eventId" to eventId))
    }

    /** Adds a message that no realtime event announces, as when one is missed. */
    fun addSilentMessage(chatId: String, eventId: String, body: String) {
        chats.getValue(chatId).events.add(message(eventId, body))
    }

    private fun message(eventId: String, body: String) = mapOf("id" to eventId, "type" to "message", "body" to body)

    fun agentLeaves(chatId: String) = chats.getValue(chatId).let {
        pusher.trigger(it.privateChannel, "event-added", mapOf("chatId" to chatId, "type" to "agent-left"))
    }

    fun endChat(chatId: String, reason: String) = chats.getValue(chatId).let {
        pusher.trigger(it.privateChannel, "chat-ended", mapOf("chatId" to chatId, "reason" to reason))
    }

    fun customerInactive(chatId: String) = chats.getValue(chatId).let {
        pusher.trigger(it.privateChannel, "customer-inactive", mapOf("chatId" to chatId))
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trim('/').split('/')
        requests.add("$method /${path.joinToString("/")}")
        val body = exchange.requestBody.bufferedReader().readText().takeIf { it.isNotEmpty() }?.let { json.fromJson(it) }
        when {
            method == "GET" && path.size == 2 && path[0] == "articles" ->
                articles[path[1]]?.let { respond(exchange, 200, it) } ?: respond(exchange, 404, mapOf("error" to "No article"))
            method == "POST" && path.size == 3 && path[0] == "articles" && path[2] == "ratings" ->
                if (refuseRatings) respond(exchange, 503, mapOf("error" to "Ratings refused")) else {
                    ratings.add(Rating(path[1], body!!["ratingId"] as String, body["positive"] as Boolean))
                    respond(exchange, 201, emptyMap<String, Any>())
                }
            method == "POST" && path.size == 3 && path[0] == "conversations" && path[2] == "replies" ->
                if (refuseReplies) respond(exchange, 500, mapOf("error" to "Replies refused")) else {
                    replies.add(Reply(path[1], body!!["message"] as String, (body["attachments"] as List<*>).map { it as String }))
                    respond(exchange, 201, emptyMap<String, Any>())
                }
            method == "GET" && path.size >= 3 && path[0] == "chats" && path[2] == "events" -> chatEvents(exchange, path)
            method == "POST" && path == listOf("pusher", "auth") -> auth(exchange, body!!)
            else -> respond(exchange, 404, mapOf("error" to "No such endpoint"))
        }
    }

    private fun chatEvents(exchange: HttpExchange, path: List<String>) {
        val chat = chats[path[1]] ?: return respond(exchange, 404, mapOf("error" to "No chat"))
        when (val eventId = path.getOrNull(3)) {
            null -> respond(exchange, 200, mapOf("events" to chat.events.toList()))
            "count" -> respond(exchange, 200, mapOf("count" to chat.events.size))
            else -> chat.events.firstOrNull { it["id"] == eventId }?.let { respond(exchange, 200, it) }
                ?: respond(exchange, 404, mapOf("error" to "No event"))
        }
    }

    private fun auth(exchange: HttpExchange, body: Map<*, *>) {
        if (refuseAuth) return respond(exchange, 403, mapOf("error" to "Auth refused"))
        val socketId = body["socket_id"] as String
        val channel = body["channel_name"] as String
        val channelData = if (channel.startsWith("presence-")) json.toJson(mapOf("user_id" to "customer", "user_info" to emptyMap<String, Any>())) else null
        respond(exchange, 200, mapOf("auth" to pusher.sign(socketId, channel, channelData), "channel_data" to channelData).filterValues { it != null })
    }

    private fun respond(exchange: HttpExchange, code: Int, body: Map<*, *>) {
        val bytes = json.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        val AGENT = mapOf("id" to "agent-1", "displayName" to "Ada Agent")
    }
}
