package com.cyvaren

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cyvaren.data.AppPrefs
import com.cyvaren.relay.RelayCrypto
import com.cyvaren.relay.RelaySession
import com.cyvaren.stubs.StubKeyStore
import com.cyvaren.stubs.StubRelay
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

val relay: StubRelay by lazy { StubRelay().startAndWait() }

/** One process keeps one RelaySession and settings store: each test resets them, URL at the stand-in. */
fun resetApp(): Context {
    StubKeyStore.install()
    RelaySession::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(RelaySession, null)
    RelaySession.unpair()
    RelaySession.disconnect()
    while (RelaySession.events.tryReceive().isSuccess || RelaySession.incoming.tryReceive().isSuccess) Unit
    val ctx = ApplicationProvider.getApplicationContext<Context>()
    runBlocking {
        AppPrefs.setRole(ctx, null)
        AppPrefs.setRelayUrl(ctx, relay.url)
        AppPrefs.allowlistNow(ctx).forEach { AppPrefs.toggleAllowed(ctx, it) }
    }
    return ctx
}

/** Polls [done] for up to ten seconds, running the main looper (and its clock) in between. */
fun waitFor(what: String, done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out waiting for $what")
}

fun awaitEvent(text: String) =
    waitFor(text) { generateSequence { RelaySession.events.tryReceive().getOrNull() }.any { it == text } }

/** Pairs the app's RelaySession, as the phone that types the code, with [peer]. */
fun pairSessionWith(peer: Peer) {
    val code = peer.offer()
    CoroutineScope(Dispatchers.IO).launch { RelaySession.claim(code) }
    waitFor("pairing") { RelaySession.state.value == RelaySession.State.PAIRED && peer.pairId != null }
}

/** The other phone, played on the test side: the relay protocol spoken with RelayCrypto. */
class Peer {
    val received = LinkedBlockingQueue<String>()
    @Volatile var pairId: String? = null
    private var key = ByteArray(0)
    private var code = ""
    private var salt = ByteArray(0)
    private var keyPair = RelayCrypto.newEcKeyPair()
    private var pending: RelayCrypto.Session? = null
    private lateinit var ws: WebSocket

    init { open() }

    fun open() {
        ws = OkHttpClient().newWebSocket(Request.Builder().url(relay.url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) = handle(JSONObject(text))
        })
        pairId?.let { send("t" to "hello", "pairId" to it) }
    }

    fun offer(): String {
        code = RelayCrypto.newCode()
        salt = RelayCrypto.randomBytes(16)
        keyPair = RelayCrypto.newEcKeyPair()
        val saltHex = RelayCrypto.toHex(salt)
        send("t" to "offer", "id" to RelayCrypto.randomHex(8), "salt" to saltHex, "spk" to RelayCrypto.pubToB64(keyPair.public),
            "v" to RelayCrypto.sha256Hex("$code:$saltHex"))
        waitFor("the offer at the relay") { relay.hasOffer(code) }
        return code
    }

    fun claim(code: String) {
        this.code = code
        send("t" to "claim", "code" to code)
    }

    fun sendEncrypted(payload: String, tamper: Boolean = false) {
        val (iv, ct) = RelayCrypto.encrypt(key, payload.toByteArray(), pairId!!)
        if (tamper) ct[0] = (ct[0].toInt() xor 1).toByte()
        send("t" to "msg", "pairId" to pairId!!, "iv" to RelayCrypto.b64(iv), "ct" to RelayCrypto.b64(ct))
    }

    private fun send(vararg fields: Pair<String, String>) = ws.send(JSONObject(mapOf(*fields)).toString())

    private fun handle(m: JSONObject) {
        val id = m.optString("id")
        when (m.getString("t")) {
            "claim_ok" -> {
                salt = m.getString("salt").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                send("t" to "accept", "id" to id, "rpk" to RelayCrypto.pubToB64(keyPair.public))
                derive(id, m.getString("spk"))
            }
            "peer_key" -> derive(id, m.getString("rpk"))
            "paired_ok" -> pending?.let { key = it.key; pairId = it.pairId }
            "msg" -> received += RelayCrypto.decrypt(key, RelayCrypto.unb64(m.getString("iv")),
                RelayCrypto.unb64(m.getString("ct")), pairId!!).toString(Charsets.UTF_8)
        }
    }

    private fun derive(id: String, theirKey: String) {
        val shared = RelayCrypto.ecdhShared(keyPair.private, RelayCrypto.pubFromB64(theirKey))
        pending = RelayCrypto.deriveSession(shared, code, salt).also {
            send("t" to "paired", "id" to id, "pairId" to it.pairId)
        }
    }
}
