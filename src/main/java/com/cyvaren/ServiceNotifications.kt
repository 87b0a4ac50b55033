package com.cyvaren

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import com.cyvaren.relay.RelaySession

/** Creates (or updates) a notification channel named by string resources and returns its id. */
fun Context.notificationChannel(id: String, name: Int, description: Int, importance: Int): String {
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
        NotificationChannel(id, getString(name), importance).also { it.description = getString(description) },
    )
    return id
}

/** Runs a role's service in the foreground and keeps the relay session connected. */
fun Service.runRelayInForeground() {
    val channel = notificationChannel(
        "service", R.string.channel_service, R.string.channel_service_desc, NotificationManager.IMPORTANCE_LOW,
    )
    val notification = Notification.Builder(this, channel)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(getString(R.string.app_name))
        .build()
    startForeground(1, notification)
    RelaySession.init(this)
    RelaySession.connect()
}
