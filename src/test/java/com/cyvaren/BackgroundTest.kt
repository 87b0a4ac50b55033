package com.cyvaren

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import com.cyvaren.data.AppPrefs
import com.cyvaren.data.SecurePrefs
import com.cyvaren.receiver.ReceiverService
import com.cyvaren.relay.RelaySession
import com.cyvaren.relay.RelaySession.State
import com.cyvaren.sender.RelayListenerService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private lateinit var ctx: Context

    @Before fun setUp() { ctx = resetApp() }

    private fun posted(pkg: String, title: String, text: String) = StatusBarNotification(
        pkg, pkg, 1, null, 10_000, 0, Notification.Builder(ctx, "any").setContentTitle(title).setContentText(text).build(),
        Process.myUserHandle(), null, 0L,
    )

    @Test fun senderForwardsOnlyAllowlistedApps() {
        runBlocking { AppPrefs.toggleAllowed(ctx, "com.example.chat") }
        val service = Robolectric.buildService(RelayListenerService::class.java).create()
        val receiver = Peer()
        pairSessionWith(receiver)
        service.get().onNotificationPosted(posted("com.example.bank", "Code", "123"))
        service.get().onNotificationPosted(posted("com.example.chat", "Ann", "Lunch?"))
        val got = JSONObject(receiver.received.poll(10, TimeUnit.SECONDS)!!)
        assertEquals(listOf("com.example.chat", "Ann", "Lunch?"), listOf(got["app"], got["title"], got["text"]))
        assertNull(receiver.received.poll(1, TimeUnit.SECONDS))
        service.destroy()
    }

    @Test fun receiverPostsForwardedNotificationsAndDropsTamperedOnes() {
        val service = Robolectric.buildService(ReceiverService::class.java).create()
        val sender = Peer()
        pairSessionWith(sender)
        val manager = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val before = manager.allNotifications.size
        sender.sendEncrypted(JSONObject(mapOf("app" to "com.example.chat", "title" to "Ann", "text" to "Lunch?")).toString())
        waitFor("the notification") { manager.allNotifications.size == before + 1 }
        val n = manager.allNotifications.last()
        assertEquals(listOf("forwarded", "Ann", "Lunch?"),
            listOf(n.channelId, n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT)))

        sender.sendEncrypted("{}", tamper = true)
        awaitEvent("Dropped a message that failed authentication")
        assertEquals(before + 1, manager.allNotifications.size)
        service.destroy()
    }

    @Test fun bootStartsTheStoredRolesServiceAndNothingWithoutARole() {
        val app = shadowOf(ctx as Application)
        for ((role, service) in listOf("sender" to RelayListenerService::class, "receiver" to ReceiverService::class, "" to null)) {
            runBlocking { AppPrefs.setRole(ctx, role) }
            ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            waitFor("the broadcast") { service == null || app.peekNextStartedService() != null }
            assertEquals(service?.java?.name, app.nextStartedService?.component?.className)
        }
    }

    @Test fun pairedSessionReconnectsWithHelloAndIsRevokedWhenItsPeerPairsAgain() {
        RelaySession.init(ctx)
        RelaySession.connect()
        val peer = Peer()
        pairSessionWith(peer)
        val pairId = peer.pairId!!

        // The relay drops every socket: the session goes back to Connecting, reopens and says hello.
        relay.connections.forEach { it.close() }
        waitFor("the drop") { RelaySession.state.value == State.CONNECTING }
        peer.open()
        waitFor("both back in the pairing") { relay.members(pairId) == 2 }
        assertEquals(State.PAIRED, RelaySession.state.value)
        peer.sendEncrypted("after the drop")
        waitFor("the message") { RelaySession.incoming.tryReceive().getOrNull() == "after the drop" }

        // The peer pairs with another phone: this one is revoked and forgets its keys.
        Peer().claim(peer.offer())
        awaitEvent("Pairing revoked (re-paired from another device)")
        assertEquals(State.CONNECTED, RelaySession.state.value)
        assertNull(SecurePrefs.pairId(ctx))
    }

    @Test fun claimGivesFalseWhenTheRelayNeverOpens() {
        runBlocking { AppPrefs.setRelayUrl(ctx, "ws://127.0.0.1:1/ws") }
        RelaySession.init(ctx)
        assertFalse(runBlocking { RelaySession.claim("123456") })
    }
}
