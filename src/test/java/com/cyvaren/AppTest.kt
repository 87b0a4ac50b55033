package com.cyvaren

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.cyvaren.data.AppPrefs
import com.cyvaren.data.SecurePrefs
import com.cyvaren.receiver.ReceiverService
import com.cyvaren.relay.RelaySession
import com.cyvaren.sender.RelayListenerService
import com.cyvaren.stubs.StubRelay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The screens, driven from MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule(order = 0) val fresh = object : ExternalResource() { override fun before() { resetApp() } }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val ctx get() = rule.activity.applicationContext
    private val app get() = shadowOf(rule.activity.application)
    private val allowlist get() = runBlocking { AppPrefs.allowlistNow(ctx) }

    private fun texts() = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun codeShown() = texts().firstOrNull { Regex("\\d{3} \\d{3}").matches(it) }

    private fun chooseRole(button: String, title: String) {
        rule.onNodeWithText(button, substring = true).performClick()
        waitForText(title)
        waitForText("Connected — not paired")
    }

    @Test fun launchShowsRoleSetup() {
        rule.onNodeWithText("Notification Relay").assertExists()
        rule.onNodeWithText("I'm the SENDER phone", substring = true).assertExists()
        rule.onNodeWithText("I'm the RECEIVER phone", substring = true).assertExists()
    }

    @Test fun choosingSenderStoresRoleStartsServiceAndConnects() {
        chooseRole("I'm the SENDER phone", "Sender")
        assertEquals("sender", runBlocking { AppPrefs.roleNow(ctx) })
        assertEquals(RelayListenerService::class.java.name, app.nextStartedService.component?.className)
    }

    @Test fun senderShowsAFreshCodeEachPressThatTheReceiverPairsWith() {
        chooseRole("I'm the SENDER phone", "Sender")
        rule.onNodeWithText("Generate pairing code").performClick()
        rule.waitUntil(10_000) { codeShown() != null }
        val first = codeShown()
        rule.onNodeWithText("Generate new code").performClick()
        rule.waitUntil(10_000) { codeShown() != first }
        val code = codeShown()!!.replace(" ", "")
        waitFor("the offer at the relay") { relay.hasOffer(code) }
        Peer().claim(code)
        waitForText("Paired & connected")
    }

    @Test fun receiverPairsWithTheSendersCode() {
        chooseRole("I'm the RECEIVER phone", "Receiver")
        assertEquals(ReceiverService::class.java.name, app.nextStartedService.component?.className)
        rule.onNodeWithText("Sender code").performTextInput("12a3")  // digits only, 6 at most
        rule.onNodeWithText("Pair").assertIsNotEnabled()
        rule.onNodeWithText("123").performTextInput("4567")
        rule.onNodeWithText("Pair").assertIsEnabled().performClick()
        waitForText("Pairing failed: no matching code")

        val sender = Peer()
        rule.onNodeWithText("123456").performTextReplacement(sender.offer())
        rule.onNodeWithText("Pair").performClick()
        waitForText("Paired & connected")
        waitForText("paired")
        waitFor("both phones paired") { sender.pairId != null && sender.pairId == SecurePrefs.pairId(ctx) }
    }

    @Test fun allowlistTogglesAppsAndGoesBack() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for (pkg in listOf("com.example.chat", "com.example.mail")) {
            shadowOf(rule.activity.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
                nonLocalizedLabel = pkg.substringAfterLast('.')
            })
        }
        chooseRole("I'm the SENDER phone", "Sender")
        rule.onNodeWithText("Choose apps to forward").performClick()
        rule.onNodeWithText("mail").assertExists()
        rule.onNodeWithText("chat").performClick()
        rule.waitUntil(10_000) { allowlist == setOf("com.example.chat") }
        rule.onNodeWithText("chat").performClick()
        rule.waitUntil(10_000) { allowlist.isEmpty() }
        rule.onNodeWithText("←").performClick()
        waitForText("Generate pairing code")
    }

    @Test fun senderOpensNotificationAccessAndBatterySettings() {
        chooseRole("I'm the SENDER phone", "Sender")
        rule.onNodeWithText("Grant notification access").performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, app.nextStartedActivity.action)
        rule.onNodeWithText("Exempt from battery optimization").performScrollTo().performClick()
        val battery = app.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:com.cyvaren", battery.dataString)
    }

    @Test fun settingsShowsAndSavesTheRelayUrlAndReconnects() {
        chooseRole("I'm the SENDER phone", "Sender")
        val other = StubRelay().startAndWait()
        rule.onNodeWithText("⚙").performClick()
        waitForText(relay.url)
        rule.onNodeWithText(relay.url).performTextReplacement(other.url)
        rule.onNodeWithText("Save relay URL").performClick()
        waitFor("the new relay") { other.connections.size == 1 && RelaySession.state.value == RelaySession.State.CONNECTED }
        assertEquals(other.url, runBlocking { AppPrefs.relayUrlNow(ctx) })
        rule.onNodeWithText("Done").performClick()
        rule.waitUntil(10_000) { "Save relay URL" !in texts() }
        other.stop()
    }

    @Test fun changeRoleWipesOnlyWhenConfirmed() {
        chooseRole("I'm the SENDER phone", "Sender")
        SecurePrefs.saveSession(ctx, "pair-1", "a2V5")
        runBlocking { AppPrefs.toggleAllowed(ctx, "com.example.chat") }
        rule.onNodeWithText("⚙").performClick()
        rule.onNodeWithText("Change role…").performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Save relay URL").assertExists()
        assertEquals("pair-1" to setOf("com.example.chat"), SecurePrefs.pairId(ctx) to allowlist)

        rule.onNodeWithText("Change role…").performClick()
        rule.onNodeWithText("Wipe & restart").performClick()
        waitForText("Notification Relay")
        assertEquals(null to emptySet<String>(), SecurePrefs.pairId(ctx) to allowlist)
        assertEquals(RelayListenerService::class.java.name, app.nextStoppedService.component?.className)
    }
}
