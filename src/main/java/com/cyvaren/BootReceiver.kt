/*
 * On boot completion, starts the foreground service for the stored role: the relay listener for
 * "sender", the receiver service for any other non-empty role.
 */
package com.cyvaren

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.cyvaren.data.AppPrefs
import com.cyvaren.receiver.ReceiverService
import com.cyvaren.sender.RelayListenerService

import kotlinx.coroutines.runBlocking

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // runBlocking waits for the stored role before onReceive returns.
        val role = runBlocking { AppPrefs.roleNow(context) }
        if (role.isNullOrEmpty()) return
        val svc = if (role == "sender") Intent(context, RelayListenerService::class.java)
                  else Intent(context, ReceiverService::class.java)
        // Any exception from starting the service is dropped, leaving it unstarted.
        try { context.startForegroundService(svc) } catch (e: Exception) { /* ignore */ }
    }
}
