/*
 * Reads the four permission states the bubble depends on into a PermissionSnapshot, offers a
 * Compose-remembered copy that refreshes itself, and provides helpers that open the matching
 * system settings screens. permissionSnapshot does all the checking; rememberPermissionSnapshot
 * only decides when to call it again, on each resume and on each change of the accessibility
 * service's connection flow. The settings helpers return nothing, so a grant made there is picked
 * up by the resume that follows.
 */
package app.zenbelor.ui

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.zenbelor.a11y.AccessibilityEnabled
import app.zenbelor.a11y.ZenbeLorAccessibilityService

/**
 * Takes a fresh reading on every call and caches nothing, so callers decide how often it runs.
 */
fun permissionSnapshot(context: Context): PermissionSnapshot {
    val mic =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    val notif =
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    val overlay = Settings.canDrawOverlays(context)

    val service = ComponentName(context, ZenbeLorAccessibilityService::class.java)
    // The service counts as enabled if it is listed in the secure settings string, reported
    // by the accessibility manager, or reports itself connected.
    val listedInSettings = AccessibilityEnabled.listed(
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
        service.packageName,
        service.className,
    )
    // A missing manager or a null service list falls through the safe calls to null, and null ==
    // true is false.
    val enabledViaManager = context.getSystemService(AccessibilityManager::class.java)
        ?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        ?.any {
            // A service entry without resolve info or without a name simply does not match, rather
            // than failing the whole check.
            val si = it.resolveInfo?.serviceInfo ?: return@any false
            // A relative name such as ".Svc" is prefixed with its package before the comparison,
            // so "app.x" plus ".Svc" becomes "app.x.Svc" and can equal the full class name.
            val name = si.name ?: return@any false
            (if (name.startsWith('.')) "${si.packageName}$name" else name) == service.className &&
                si.packageName == service.packageName
        } == true
    val accessibility = listedInSettings || enabledViaManager ||
        ZenbeLorAccessibilityService.connected()

    return PermissionSnapshot(mic, notif, overlay, accessibility)
}

/** Permission snapshot that re-checks whenever the host returns to RESUMED (e.g. after settings). */
@Composable
fun rememberPermissionSnapshot(): PermissionSnapshot {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The counter's value means nothing on its own; it only serves as a remember key, and each
    // increment forces a new reading.
    val tick = remember { mutableIntStateOf(0) }

    // Re-read on every ON_RESUME, e.g. after returning from a settings page.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) tick.intValue++
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when a new lifecycle is supplied, keeps a stale
        // observer from bumping the counter.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Also re-read when the accessibility service's connection state changes.
    val a11yConnected by ZenbeLorAccessibilityService.connectedFlow.collectAsState()

    // While neither key changes, recompositions reuse the same snapshot, so a grant made without a
    // resume or a connection change stays unseen.
    return remember(tick.intValue, a11yConnected) { permissionSnapshot(context) }
}

fun openOverlaySettings(context: Context) {
    // The package URI points the system page at this app's own overlay entry.
    context.startActivity(
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")),
    )
}

fun openAccessibilitySettings(context: Context) {
    context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
}

fun openAppInfo(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
    )
}
