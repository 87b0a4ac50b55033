package com.cyvaren.relay

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** A WebSocket to the relay that, while running, opens again after every drop. */
class RelayClient(private val url: String, private val listener: Listener) {

    interface Listener {
        fun onOpen()
        fun onMessage(text: String)
        fun onClosed()
    }

    @Volatile var running = false
        private set

    /** Completed while a socket is open; renewed on each drop. */
    @Volatile var openSignal = CompletableDeferred<Unit>()
        private set

    /** The listener of the current attempt: callbacks of any other are ignored. */
    @Volatile private var attempt: WebSocketListener? = null
    @Volatile private var socket: WebSocket? = null
    private val main = Handler(Looper.getMainLooper())

    fun start() {
        running = true
        open()
    }

    fun stop() {
        running = false
        attempt = null
        socket?.close(1000, null)
        socket = null
    }

    fun send(text: String): Boolean = socket?.send(text) ?: false

    private fun open() {
        if (!running) return
        val request = runCatching { Request.Builder().url(url).build() }.getOrNull() ?: return
        attempt = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = onMain {
                if (attempt !== this) return@onMain webSocket.cancel()
                socket = webSocket
                openSignal.complete(Unit)
                listener.onOpen()
            }
            override fun onMessage(webSocket: WebSocket, text: String) = onMain {
                if (attempt === this) listener.onMessage(text)
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = onMain { dropped(webSocket, this) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onMain { dropped(webSocket, this) }
        }.also { http.newWebSocket(request, it) }
    }

    private fun dropped(webSocket: WebSocket, from: WebSocketListener) {
        webSocket.cancel()
        if (attempt !== from || !running) return
        attempt = null
        socket = null
        if (openSignal.isCompleted) openSignal = CompletableDeferred()
        listener.onClosed()
        main.postDelayed(::open, RETRY_MS)
    }

    /** The listener is called on the main thread, one event at a time, like the UI that it feeds. */
    private fun onMain(event: () -> Unit) {
        main.post(event)
    }

    private companion object {
        const val RETRY_MS = 1_000L
        val http = OkHttpClient()
    }
}
