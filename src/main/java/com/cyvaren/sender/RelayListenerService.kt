package com.cyvaren.sender

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.cyvaren.data.AppPrefs
import com.cyvaren.relay.RelaySession
import com.cyvaren.runRelayInForeground
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Sender: forwards each notification of an allowlisted app, encrypted, to the paired receiver. */
class RelayListenerService : NotificationListenerService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        runRelayInForeground()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val extras = sbn.notification.extras
        val payload = JSONObject().put("app", sbn.packageName)
            .put("title", extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "")
            .put("text", extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: "")
        scope.launch {
            if (sbn.packageName in AppPrefs.allowlistNow(this@RelayListenerService)) {
                RelaySession.sendEncrypted(payload.toString())
            }
        }
    }
}
