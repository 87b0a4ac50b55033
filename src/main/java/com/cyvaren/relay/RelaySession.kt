/*
 * Keeps one shared relay connection, pairs two devices through a short code and an ECDH key
 * exchange, and then encrypts and decrypts messages for the paired peer. connect opens a
 * RelayClient whose listener sends every inbound text to handleMessage, which moves pairing state
 * forward and feeds the incoming and events channels. The sender calls createOffer and the
 * receiver calls claim. Each side derives the session, reports "paired", and persists the session
 * only when the relay answers "paired_ok". init must run before anything else, because connect
 * returns without a context.
 */
package com.cyvaren.relay

import android.content.Context
import com.cyvaren.data.AppPrefs
import com.cyvaren.data.SecurePrefs
import java.security.KeyPair
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Process-wide relay connection + pairing + encrypted send/receive.
 */
object RelaySession {

    /**
     * PAIRED is reached either on socket open when a saved pairId exists or on paired_ok. revoked
     * drops it back to CONNECTED.
     */
    enum class State { DISCONNECTED, CONNECTING, CONNECTED, PAIRED }

    private var appContext: Context? = null
    /**
     * With a SupervisorJob, a failing ping coroutine does not cancel the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(State.DISCONNECTED)
    val state: StateFlow<State> = _state

    /** Decrypted inbound messages from the peer. Unlimited buffer. */
    val incoming = Channel<String>(Channel.UNLIMITED)

    /** Human-readable events (paired, pairing failures, revoked, decrypt failures). */
    val events = Channel<String>(Channel.UNLIMITED)

    private var client: RelayClient? = null
    private var pingJob: Job? = null

    // Session/pending-pairing state. pairId is the rendezvous id (public); sessionKey never leaves the device.
    @Volatile private var pairId: String? = null
    /**
     * Volatile because listener callbacks write these while sendEncrypted may read them from
     * callers' threads.
     */
    @Volatile private var sessionKey: ByteArray? = null

    private var pendingOffer: PendingOffer? = null      // sender's in-progress offer
    private var pendingClaim: PendingClaim? = null      // receiver's in-progress claim
    /**
     * The derived pairId and key wait here until paired_ok confirms them; only then are they
     * promoted and saved.
     */
    private var pendingPairId: String? = null
    private var pendingKey: ByteArray? = null
    /**
     * A fresh deferred is created at each derivation and is completed on paired_ok.
     */
    private var pairedSignal = CompletableDeferred<Unit>()

    fun init(ctx: Context) {
        // A second init is ignored, so the first context wins. Storing applicationContext avoids
        // holding an Activity.
        if (appContext != null) return
        appContext = ctx.applicationContext
        val c = appContext!!
        pairId = SecurePrefs.pairId(c)
        // Restores a saved session so that connect can report PAIRED and re-announce it after a
        // restart.
        sessionKey = SecurePrefs.sessionKeyB64(c)?.let { RelayCrypto.unb64(it) }
    }

    @Synchronized
    fun connect() {
        val ctx = appContext ?: return
        // Together with @Synchronized, this keeps a second client from starting while one is
        // running.
        if (client?.running == true) return
        _state.value = State.CONNECTING
        // runBlocking blocks the calling thread while the URL is read. Any failure falls back to
        // DEFAULT_RELAY_URL.
        val url = runCatching { runBlocking { AppPrefs.relayUrlNow(ctx) } }
            .getOrDefault(AppPrefs.DEFAULT_RELAY_URL)
        val c = RelayClient(url, object : RelayClient.Listener {
            override fun onOpen() {
                _state.value = if (pairId != null) State.PAIRED else State.CONNECTED
                // re-announce our pairing to the relay when we already have one
                pairId?.let { sendJson(JSONObject().put("t", "hello").put("pairId", it)) }
                startPing()
            }
            override fun onMessage(text: String) = handleMessage(text)
            override fun onClosed() {
                stopPing()
                // Leaves DISCONNECTED untouched, so a deliberate disconnect stays distinguishable
                // from a dropped socket.
                if (_state.value != State.DISCONNECTED) _state.value = State.CONNECTING
            }
        })
        client = c
        c.start()
    }

    @Synchronized
    fun disconnect() {
        stopPing()
        client?.stop()
        client = null
        _state.value = State.DISCONNECTED
    }

    private fun startPing() {
        // Stopping first means repeated onOpen calls never leave two ping loops running.
        stopPing()
        pingJob = scope.launch {
            while (true) {
                // Sends one ping every 20 seconds while the socket is open. onClosed and
                // disconnect cancel the loop.
                delay(20_000)
                sendJson(JSONObject().put("t", "ping"))
            }
        }
    }

    private fun stopPing() { pingJob?.cancel(); pingJob = null }

    private fun sendJson(o: JSONObject) {
        // With no client, the message is silently dropped.
        client?.send(o.toString())
    }

    // ===== sender side: create an offer and return its code =====
    suspend fun createOffer(): String {
        ensureConnected()
        val code = RelayCrypto.newCode()
        val salt = RelayCrypto.randomBytes(16)
        val kp = RelayCrypto.newEcKeyPair()
        val offerId = RelayCrypto.randomHex(8)
        val saltHex = RelayCrypto.toHex(salt)
        // The offer carries only a hash of the code. For a code C and salt hex S, this is the
        // SHA-256 hex of "C:S".
        val verifier = RelayCrypto.sha256Hex(code + ":" + saltHex)
        // Replaces any earlier offer, so a later peer_key for the old id is ignored in
        // handleMessage.
        pendingOffer = PendingOffer(offerId, code, salt, kp, CompletableDeferred())
        sendJson(JSONObject().put("t", "offer").put("id", offerId).put("salt", saltHex)
            .put("spk", RelayCrypto.pubToB64(kp.public)).put("v", verifier))
        // Only the code is returned. The session is derived later, when peer_key arrives in
        // handleMessage.
        return code
    }

    // ===== receiver side: claim with the code =====
    /** Returns true on success, false if the claim failed (wrong/expired code). */
    suspend fun claim(codeIn: String): Boolean {
        // Trimming removes stray whitespace from typed or pasted codes.
        val code = codeIn.trim()
        ensureConnected()
        val kp = RelayCrypto.newEcKeyPair()
        val pc = PendingClaim(code, kp, CompletableDeferred())
        pendingClaim = pc
        sendJson(JSONObject().put("t", "claim").put("code", code))
        val resp = try {
            // A timeout after 15 seconds throws, lands in the catch and returns false.
            withTimeout(15_000) { pc.claimSignal.await() }
        } catch (e: Exception) {
            pendingClaim = null
            events.trySend("Pairing failed: no matching code (or it expired)")
            return false
        }
        if (resp.optString("t") == "claim_fail") {
            pendingClaim = null
            events.trySend("Pairing failed: no matching code")
            return false
        }
        val offerId = resp.getString("id")
        val saltHex = resp.getString("salt")
        val spk = RelayCrypto.pubFromB64(resp.getString("spk"))
        val shared = RelayCrypto.ecdhShared(kp.private, spk)
        // Both sides feed the same shared secret, code and salt into deriveSession, so they reach
        // the same pairId and key. The receiver first turns the salt hex back into bytes.
        val s = RelayCrypto.deriveSession(shared, pc.code, saltHex.fromHex())
        pendingPairId = s.pairId; pendingKey = s.key; pairedSignal = CompletableDeferred()
        sendJson(JSONObject().put("t", "accept").put("id", offerId).put("rpk", RelayCrypto.pubToB64(kp.public)))
        // Returning true means the claim was accepted, not that paired_ok has arrived yet.
        sendJson(JSONObject().put("t", "paired").put("id", offerId).put("pairId", s.pairId))
        return true
    }

    private suspend fun ensureConnected() {
        if (client?.running != true) connect()
        // wait up to 10s for the socket to open
        try {
            // Returns normally even if the socket never opens within 10 seconds. Callers then send
            // through whatever client exists.
            withTimeoutOrNull(10_000) { client?.openSignal?.await() }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the caller still works, while other
            // failures are swallowed.
            throw e
        } catch (e: Exception) {
        }
    }

    // ===== encrypted send =====
    fun sendEncrypted(payload: String) {
        // Nothing is sent unless both a key and a pairId are held.
        val key = sessionKey ?: return
        val pid = pairId ?: return
        // The peer passes its own pairId to decrypt, so both sides must hold the same pairId for
        // the message to open.
        val (iv, ct) = RelayCrypto.encrypt(key, payload.toByteArray(Charsets.UTF_8), pid)
        sendJson(JSONObject().put("t", "msg").put("pairId", pid)
            .put("iv", RelayCrypto.b64(iv)).put("ct", RelayCrypto.b64(ct)))
    }

    // ===== inbound dispatch =====
    private fun handleMessage(text: String) {
        // Text that is not JSON is dropped.
        val m = runCatching { JSONObject(text) }.getOrElse { return }
        when (m.optString("t")) {
            // sender: peer claimed our offer → derive session and tell the relay we paired
            "peer_key" -> {
                val po = pendingOffer ?: return
                // Ignores a peer_key that answers an offer other than the current one.
                if (m.optString("id") != po.id) return
                val rpk = RelayCrypto.pubFromB64(m.getString("rpk"))
                val shared = RelayCrypto.ecdhShared(po.keyPair.private, rpk)
                val s = RelayCrypto.deriveSession(shared, po.code, po.salt)
                pendingPairId = s.pairId; pendingKey = s.key; pairedSignal = CompletableDeferred()
                sendJson(JSONObject().put("t", "paired").put("id", po.id).put("pairId", s.pairId))
            }
            "claim_ok", "claim_fail" -> pendingClaim?.claimSignal?.complete(m)
            // paired_ok → store session, we are PAIRED both sender and receiver see this
            "paired_ok" -> {
                // Without a context the session cannot be saved, so the whole message is ignored.
                val c = appContext ?: return
                val pid = pendingPairId
                val key = pendingKey
                // If nothing is pending, no session is stored, but the pending fields are still
                // cleared and the signal is completed.
                if (pid != null && key != null) {
                    pairId = pid; sessionKey = key
                    SecurePrefs.saveSession(c, pid, RelayCrypto.b64(key))
                    _state.value = State.PAIRED
                    events.trySend("paired")
                }
                pendingOffer = null; pendingClaim = null; pendingPairId = null; pendingKey = null
                pairedSignal.complete(Unit)
            }
            "msg" -> {
                val key = sessionKey ?: return
                val pid = pairId ?: return
                try {
                    val iv = RelayCrypto.unb64(m.getString("iv"))
                    val ct = RelayCrypto.unb64(m.getString("ct"))
                    // Bad base64, a missing field or a failed authentication all land in the catch
                    // and produce an event instead of a message.
                    val plain = RelayCrypto.decrypt(key, iv, ct, pid).toString(Charsets.UTF_8)
                    incoming.trySend(plain)
                } catch (e: Exception) {
                    events.trySend("Dropped a message that failed authentication")
                }
            }
            "revoked" -> {
                // Clears the stored session, but the socket stays open, which is why the state
                // becomes CONNECTED.
                clearSession()
                _state.value = State.CONNECTED
                events.trySend("Pairing revoked (re-paired from another device)")
            }
        }
    }

    private fun clearSession() {
        pairId = null; sessionKey = null
        appContext?.let { SecurePrefs.clear(it) }
    }

    /** Manual unpair: forget this device's session and return to connected/disconnected. */
    fun unpair() {
        clearSession()
        // The state follows whether the socket is still running.
        _state.value = if (client?.running == true) State.CONNECTED else State.DISCONNECTED
    }

    /**
     * peerKeySignal is created with each offer and held here alongside the offer's data.
     */
    private class PendingOffer(
        val id: String, val code: String, val salt: ByteArray,
        val keyPair: KeyPair, val peerKeySignal: CompletableDeferred<JSONObject>,
    )
    private class PendingClaim(
        val code: String, val keyPair: KeyPair, val claimSignal: CompletableDeferred<JSONObject>,
    )

    /**
     * Each two-character chunk becomes one byte, so "0aff" gives 10 and -1.
     */
    private fun String.fromHex(): ByteArray =
        chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
