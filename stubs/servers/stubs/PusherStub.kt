/*
 * Stand-in for the Pusher service, for tests and tries on 127.0.0.1: the parts of Pusher's
 * WebSocket protocol (version 7) that the Pusher Java client uses, over Java-WebSocket's server.
 */
package stubs

import com.squareup.moshi.Moshi
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * Accepts clients of app [key], checks their channel auth against [secret], records the client
 * events they trigger and pushes server events to a channel's subscribers.
 */
class PusherStub(val key: String = "stub-key", val secret: String = "stub-secret") :
    WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {

    data class ClientEvent(val channel: String, val event: String, val data: String)

    private val json = Moshi.Builder().build().adapter(Map::class.java)
    private val started = CountDownLatch(1)
    private val socketIds = AtomicInteger()
    private val channelsBySocket = ConcurrentHashMap<WebSocket, MutableSet<String>>()

    /** The client events received, in order. */
    val clientEvents = CopyOnWriteArrayList<ClientEvent>()

    /** Every subscription that was accepted, by channel name. */
    val subscribed = CopyOnWriteArrayList<String>()

    init {
        isReuseAddr = true
    }

    fun startAndWait(): PusherStub = apply {
        start()
        started.await()
    }

    fun sign(socketId: String, channel: String, channelData: String?): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        val text = listOfNotNull(socketId, channel, channelData).joinToString(":")
        return key + ":" + mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** Sends a server event to every subscriber of [channel]. */
    fun trigger(channel: String, event: String, data: Map<String, Any?>) {
        val message = frame(event, channel, json.toJson(data))
        channelsBySocket.filterValues { channel in it }.keys.forEach { it.send(message) }
    }

    override fun onStart() {
        started.countDown()
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        if (!handshake.resourceDescriptor.startsWith("/app/$key")) {
            conn.close(4001, "Unknown app key")
            return
        }
        val socketId = "${socketIds.incrementAndGet()}.${System.nanoTime() % 100000}"
        conn.setAttachment(socketId)
        channelsBySocket[conn] = ConcurrentHashMap.newKeySet()
        val established = json.toJson(mapOf("socket_id" to socketId, "activity_timeout" to 120))
        conn.send(frame("pusher:connection_established", null, established))
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val frame = json.fromJson(message) ?: return
        val event = frame["event"] as String
        when {
            event == "pusher:ping" -> conn.send(frame("pusher:pong", null, "{}"))
            event == "pusher:subscribe" -> subscribe(conn, frame["data"] as Map<*, *>)
            event == "pusher:unsubscribe" -> channelsBySocket[conn]?.remove((frame["data"] as Map<*, *>)["channel"])
            // Client events pass on any channel, even one the sender has not joined. Pusher
            // accepts them only on private or presence channels the sender is subscribed to.
            event.startsWith("client-") -> {
                val channel = frame["channel"] as String
                val data = frame["data"].let { it as? String ?: json.toJson(it as Map<*, *>) }
                clientEvents.add(ClientEvent(channel, event, data))
                channelsBySocket.filter { (socket, channels) -> socket != conn && channel in channels }
                    .keys.forEach { it.send(frame(event, channel, data)) }
            }
        }
    }

    private fun subscribe(conn: WebSocket, data: Map<*, *>) {
        // Unlike Pusher, which lets clients join public channels without auth, every channel here
        // needs a matching signature.
        val channel = data["channel"] as String
        val channelData = data["channel_data"] as String?
        if (data["auth"] != sign(conn.getAttachment(), channel, channelData)) {
            val error = json.toJson(mapOf("type" to "AuthError", "error" to "Invalid signature", "status" to 401))
            conn.send(frame("pusher:subscription_error", channel, error))
            return
        }
        channelsBySocket[conn]?.add(channel)
        subscribed.add(channel)
        // Only the subscriber itself is listed as present, and no member_added or member_removed
        // events are sent, unlike Pusher.
        val succeeded = if (channelData == null) "{}" else {
            val member = json.fromJson(channelData)!!
            val userId = member["user_id"].toString()
            json.toJson(mapOf("presence" to mapOf("ids" to listOf(userId), "hash" to mapOf(userId to member["user_info"]), "count" to 1)))
        }
        conn.send(frame("pusher_internal:subscription_succeeded", channel, succeeded))
    }

    private fun frame(event: String, channel: String?, data: String): String =
        json.toJson(mapOf("event" to event, "channel" to channel, "data" to data).filterValues { it != null })

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        channelsBySocket.remove(conn)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        ex.printStackTrace()
    }
}
