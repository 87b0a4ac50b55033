package com.cyvaren.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyvaren.data.AppPrefs
import kotlinx.coroutines.launch

/** The phone's launchable apps; tapping one adds it to the allowlist of forwarded apps or takes it out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AllowlistScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val allowed by AppPrefs.allowlistFlow(ctx).collectAsStateWithLifecycle(initialValue = emptySet())
    // (label, package name), sorted by label.
    val apps = remember {
        val pm = ctx.packageManager
        pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.loadLabel(pm).toString() to it.activityInfo.packageName }
            .distinctBy { it.second }
            .sortedBy { it.first.lowercase() }
    }
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Apps to forward") },
                navigationIcon = { IconButton(onClick = onBack) { Text("←") } },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            items(apps) { (label, pkg) ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { scope.launch { AppPrefs.toggleAllowed(ctx, pkg) } }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = pkg in allowed, onCheckedChange = null, Modifier.padding(end = 12.dp))
                    Column {
                        Text(label)
                        Text(pkg, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
