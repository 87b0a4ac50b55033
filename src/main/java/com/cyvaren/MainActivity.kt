/*
 * Compose front end for a notification relay that runs in one of two roles, sender or receiver,
 * stored in AppPrefs. App watches the stored role: with none it shows the setup buttons, and once
 * one is saved it starts that role's foreground service and connects RelaySession. HomeScreen
 * shows the session state and posts session events as snackbars, then hands off to the sender's
 * code generator or the receiver's code entry. RelaySession.init always runs before any connect.
 * The settings dialog either saves a new relay URL and reconnects, or wipes the pairing and role
 * so App falls back to setup.
 */
package com.cyvaren

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyvaren.data.AppPrefs
import com.cyvaren.receiver.ReceiverService
import com.cyvaren.relay.RelaySession
import com.cyvaren.sender.RelayListenerService
import com.cyvaren.ui.AllowlistScreen
import kotlinx.coroutines.launch

/**
 * Hosts the whole Compose tree; all navigation is state-driven inside App, with no further
 * activities of its own.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From Android 13 on, the service and forwarded notifications show only once this is granted.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        setContent { MaterialTheme { App() } }
    }
}

@Composable
fun App() {
    val ctx = LocalContext.current
    // Starts as null until the first stored value arrives, so RoleSetupScreen is shown briefly
    // even when a role is already saved.
    val role by AppPrefs.roleFlow(ctx).collectAsStateWithLifecycle(initialValue = null)
    var showAllowlist by remember { mutableStateOf(false) }

    // Keyed on role, so this reruns on every role change, including the change to null after
    // switchRole; then only init runs, with no service start or connect.
    LaunchedEffect(role) {
        RelaySession.init(ctx)
        val r = role
        if (!r.isNullOrEmpty()) {
            startRoleService(ctx, r)
            RelaySession.connect()
        }
    }

    when {
        // Order matters: the null-or-empty check comes first, which is why the role!! in the else
        // branch cannot be null.
        role.isNullOrEmpty() -> RoleSetupScreen()
        showAllowlist -> AllowlistScreen(onBack = { showAllowlist = false })
        else -> HomeScreen(role = role!!, onOpenAllowlist = { showAllowlist = true })
    }
}

@Composable
fun RoleSetupScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Notification Relay", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            "Forward notifications from one phone to another, end-to-end encrypted.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(32.dp))

        // Saving the role is all these buttons do; the new value flows back through roleFlow, and
        // App then switches screens and starts the service.
        Button(
            onClick = { scope.launch { roleSetupSender(ctx) } },
            modifier = Modifier.fillMaxWidth().height(64.dp),
        ) { Text("I'm the SENDER phone\n(I have notifications to forward)") }

        Spacer(Modifier.height(16.dp))

        Button(
            onClick = { scope.launch { roleSetupReceiver(ctx) } },
            modifier = Modifier.fillMaxWidth().height(64.dp),
        ) { Text("I'm the RECEIVER phone\n(I want to see notifications here)") }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(role: String, onOpenAllowlist: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val state by RelaySession.state.collectAsStateWithLifecycle()

    // Settings dialog state
    var showSettings by remember { mutableStateOf(false) }
    // Runs for as long as HomeScreen is composed; showSnackbar suspends until each snackbar is
    // dismissed, so events are shown one at a time in arrival order.
    LaunchedEffect(Unit) {
        for (event in RelaySession.events) snackbar.showSnackbar(event)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (role == "sender") "Sender" else "Receiver") },
                actions = {
                    IconButton(onClick = { showSettings = true }) {
                        Text("⚙")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            StatusCard(state)
            Spacer(Modifier.height(24.dp))
            // Any role string other than "sender" gets the receiver panel.
            if (role == "sender") {
                SenderPanel(onOpenAllowlist = onOpenAllowlist)
            } else {
                ReceiverPanel()
            }
        }
    }

    if (showSettings) {
        // switchRole runs in HomeScreen's scope, which is cancelled once the null role removes
        // HomeScreen; setting the role is its last step, so the earlier steps finish first.
        SettingsDialog(
            onDismiss = { showSettings = false },
            onRoleSwitched = {
                scope.launch {
                    switchRole(ctx)
                }
            },
        )
    }
}

@Composable
fun StatusCard(state: RelaySession.State) {
    // An exhaustive when used as a value, so adding a new session state requires a new label and
    // colour here.
    val (label, color) = when (state) {
        RelaySession.State.PAIRED -> "Paired & connected" to MaterialTheme.colorScheme.primary
        RelaySession.State.CONNECTED -> "Connected — not paired" to MaterialTheme.colorScheme.tertiary
        RelaySession.State.CONNECTING -> "Connecting…" to MaterialTheme.colorScheme.secondary
        RelaySession.State.DISCONNECTED -> "Disconnected" to MaterialTheme.colorScheme.error
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("●", color = color, fontSize = 20.sp)
            Spacer(Modifier.width(12.dp))
            Text(label, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
fun SenderPanel(onOpenAllowlist: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept only in remember, so a shown code is lost when the panel leaves composition, for
    // example after a trip to the allowlist screen.
    var code by remember { mutableStateOf<String?>(null) }

    Text("Share this code with the receiver phone:", style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(12.dp))
    // Each press asks for a fresh code, which replaces the one shown.
    Button(onClick = {
        scope.launch { code = RelaySession.createOffer() }
    }) { Text(if (code == null) "Generate pairing code" else "Generate new code") }
    Spacer(Modifier.height(12.dp))
    // Splits the code into groups of three for reading, e.g. "482913" shows as "482 913"; the
    // dashes stand in until a code exists.
    Text(
        code?.chunked(3)?.joinToString(" ") ?: "—— —— ——",
        fontSize = 40.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(24.dp))
    // Opens the system screen where the user enables this app's notification listener; the sender
    // service depends on that access.
    OutlinedButton(onClick = {
        ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
    }) { Text("Grant notification access") }
    Spacer(Modifier.height(8.dp))
    OutlinedButton(onClick = onOpenAllowlist) { Text("Choose apps to forward") }
    Spacer(Modifier.height(8.dp))
    // runCatching swallows any failure from startActivity, such as no activity handling this
    // request, so the tap then does nothing.
    OutlinedButton(onClick = {
        val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${ctx.packageName}")
        }
        runCatching { ctx.startActivity(i) }
    }) { Text("Exempt from battery optimization") }
}

@Composable
fun ReceiverPanel() {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    Text("Enter the 6-digit code shown on the sender phone:", style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
        value = code,
        onValueChange = { v -> code = v.filter { it.isDigit() }.take(6) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Sender code") },
        singleLine = true,
    )
    Spacer(Modifier.height(12.dp))
    Button(
        onClick = {
            scope.launch {
                // busy disables the Pair button while the claim call is suspended, so the same
                // code isn't submitted twice.
                busy = true
                // The field is cleared only when the claim succeeds; on failure the code stays so
                // it can be corrected or retried.
                if (RelaySession.claim(code)) code = ""
                busy = false
            }
        },
        enabled = code.length == 6 && !busy,
    ) { Text(if (busy) "Pairing…" else "Pair") }
}

@Composable
fun SettingsDialog(onDismiss: () -> Unit, onRoleSwitched: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val relayUrl by AppPrefs.relayUrlFlow(ctx).collectAsStateWithLifecycle(initialValue = null)
    // Seeded once, when the stored relayUrl arrives; later emissions don't overwrite what the user
    // has typed.
    var url by remember(relayUrl == null) { mutableStateOf(relayUrl.orEmpty()) }
    var confirmRole by remember { mutableStateOf(false) }

    // Confirming calls onRoleSwitched and then onDismiss, closing the whole dialog while the wipe
    // runs in the caller's scope.
    if (confirmRole) {
        AlertDialog(
            onDismissRequest = { confirmRole = false },
            title = { Text("Change role?") },
            text = { Text("This will wipe all pairing keys and allowlists. You'll choose sender/receiver again.") },
            confirmButton = { Button(onClick = { onRoleSwitched(); onDismiss() }) { Text("Wipe & restart") } },
            dismissButton = { OutlinedButton(onClick = { confirmRole = false }) { Text("Cancel") } },
        )
        // Returning early means only the confirmation dialog is shown while confirmRole is set,
        // never both dialogs at once.
        return
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Settings") },
        text = {
            Column {
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Relay URL") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                // Saving does not close the dialog; the URL is stored first, and then the
                // connection is dropped and reopened.
                OutlinedButton(onClick = { scope.launch { saveRelayUrl(ctx, url) } }) {
                    Text("Save relay URL")
                }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = { confirmRole = true }) { Text("Change role…") }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("Done") } },
    )
}

// --- Helpers invoked by composables ---

fun startRoleService(context: Context, role: String) {
    // Any role other than "sender" starts ReceiverService, matching the branch in HomeScreen.
    val intent = if (role == "sender")
        Intent(context, RelayListenerService::class.java)
    else
        Intent(context, ReceiverService::class.java)
    // A service started this way must call startForeground soon after starting, or Android stops
    // it.
    context.startForegroundService(intent)
}

/**
 * These strings must match the "sender" comparisons used in HomeScreen and startRoleService.
 */
suspend fun roleSetupSender(context: Context) = AppPrefs.setRole(context, "sender")

suspend fun roleSetupReceiver(context: Context) = AppPrefs.setRole(context, "receiver")

suspend fun saveRelayUrl(context: Context, url: String) {
    AppPrefs.setRelayUrl(context, url)
    RelaySession.disconnect()
    RelaySession.connect()
}

/** Wipes the pairing keys (unpair) and the allowlist, stops the service, returns to role setup. */
suspend fun switchRole(context: Context) {
    // Unpairs while the connection is still up, and only then disconnects.
    RelaySession.unpair()
    RelaySession.disconnect()
    // A snapshot list is read first, then each package in it is passed to toggleAllowed once, so
    // changes made during the loop do not alter which packages are visited.
    AppPrefs.allowlistNow(context).forEach { AppPrefs.toggleAllowed(context, it) }
    context.stopService(Intent(context, RelayListenerService::class.java))
    context.stopService(Intent(context, ReceiverService::class.java))
    // Done last: clearing the role makes roleFlow emit null, which returns App to RoleSetupScreen.
    AppPrefs.setRole(context, null)
}
