package com.cyvaren.receiver

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.cyvaren.R
import com.cyvaren.notificationChannel
import com.cyvaren.relay.RelaySession
import com.cyvaren.runRelayInForeground
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Receiver: posts each notification forwarded by the paired sender, with its app, title and text. */
class ReceiverService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var nextId = 100

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        runRelayInForeground()
        val channel = notificationChannel(
            "forwarded", R.string.channel_forwarded, R.string.channel_forwarded_desc,
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        scope.launch {
            for (message in RelaySession.incoming) {
                val m = runCatching { JSONObject(message) }.getOrNull() ?: continue
                val notification = Notification.Builder(this@ReceiverService, channel)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(m.optString("title"))
                    .setContentText(m.optString("text"))
                    .setSubText(m.optString("app"))
                    .build()
                manager.notify(nextId++, notification)
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
