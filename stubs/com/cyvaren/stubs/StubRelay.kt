package com.cyvaren.stubs

import com.cyvaren.relay.RelayCrypto
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

/**
 * STAND-IN for the relay server, which can't be had here: a small working relay on 127.0.0.1 that
 * speaks the protocol as RelaySession does. It matches codes and routes frames, and never sees a key.
 */
class StubRelay(port: Int = 0) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private class Offer(val owner: WebSocket, val id: String, val salt: String, val spk: String, val v: String) {
        var claimer: WebSocket? = null
        fun matches(code: String) = RelayCrypto.sha256Hex("$code:$salt") == v
        val pairIds = HashMap<WebSocket, String>()
    }

    private val open = ArrayList<Offer>()          // offers waiting for a claim
    private val claimed = HashMap<String, Offer>()  // offers claimed, by id, until both sent paired
    private val pairOf = HashMap<WebSocket, String>()
    private val started = CountDownLatch(1)
    private val lock = Any() // not the server itself: stop() holds that while it waits for onClose

    val url get() = "ws://127.0.0.1:$port/ws"

    fun startAndWait(): StubRelay = apply { isReuseAddr = true; start(); started.await() }

    fun hasOffer(code: String) = synchronized(lock) { open.any { it.matches(code) } }

    fun members(pairId: String) = synchronized(lock) { pairOf.values.count { it == pairId } }

    override fun onStart() = started.countDown()
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
    override fun onError(conn: WebSocket?, ex: Exception) {}

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = synchronized(lock) {
        pairOf.remove(conn)
        open.removeAll { it.owner == conn }
        Unit
    }

    override fun onMessage(conn: WebSocket, text: String) = synchronized(lock) { handle(conn, text) }

    private fun handle(conn: WebSocket, text: String) {
        val m = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (m.optString("t")) {
            "offer" -> {
                // An owner has one open offer at a time: a new one replaces it.
                open.removeAll { it.owner == conn }
                open += Offer(conn, m.getString("id"), m.getString("salt"), m.getString("spk"), m.getString("v"))
            }
            "claim" -> {
                val code = m.optString("code")
                val offer = open.firstOrNull { it.matches(code) }
                if (offer == null) return conn.reply("t" to "claim_fail")
                open.remove(offer) // used once
                offer.claimer = conn
                claimed[offer.id] = offer
                conn.reply("t" to "claim_ok", "id" to offer.id, "salt" to offer.salt, "spk" to offer.spk)
            }
            "accept" -> claimed[m.optString("id")]?.takeIf { it.claimer == conn }?.let {
                it.owner.reply("t" to "peer_key", "id" to it.id, "rpk" to m.getString("rpk"))
            }
            "paired" -> {
                val offer = claimed[m.optString("id")] ?: return
                if (conn != offer.owner && conn != offer.claimer) return
                offer.pairIds[conn] = m.getString("pairId")
                val pairId = offer.pairIds[offer.owner] ?: return
                if (offer.pairIds[offer.claimer] != pairId) return
                claimed.remove(offer.id)
                for (c in listOf(offer.owner, offer.claimer!!)) {
                    join(c, pairId)
                    c.reply("t" to "paired_ok")
                }
            }
            "hello" -> pairOf[conn] = m.getString("pairId")
            "msg" -> {
                val pairId = m.optString("pairId")
                if (pairOf[conn] != pairId) return
                pairOf.filter { it.value == pairId && it.key != conn }.keys.forEach { it.send(text) }
            }
        }
    }

    private fun WebSocket.reply(vararg fields: Pair<String, String>) = send(JSONObject(mapOf(*fields)).toString())

    /** Puts [conn] in [pairId]; the members of its former pairing are told they are revoked. */
    private fun join(conn: WebSocket, pairId: String) {
        val old = pairOf.put(conn, pairId)
        if (old == null || old == pairId) return
        pairOf.filter { it.value == old }.keys.forEach {
            pairOf.remove(it)
            it.reply("t" to "revoked")
        }
    }
}

fun main(args: Array<String>) {
    val relay = StubRelay(args.firstOrNull()?.toInt() ?: 8080).startAndWait()
    println("Relay stand-in listening at ${relay.url}")
}
