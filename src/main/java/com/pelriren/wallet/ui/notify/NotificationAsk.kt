package com.pelriren.wallet.ui.notify

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat
import com.pelriren.wallet.ui.receive.NotificationPermission

/** Remembers, across launches, that the notification permission was asked. */
class SharedPrefsNotificationAskRecord(context: Context) {
    private val prefs = context.getSharedPreferences("pelriren_notify", Context.MODE_PRIVATE)

    var asked: Boolean
        get() = prefs.getBoolean("askedPostNotifications", false)
        set(value) = prefs.edit().putBoolean("askedPostNotifications", value).apply()
}

/** Reads the notification permission: granted below Android 13, denied once asked and refused. */
class AndroidNotificationPermissionReader(
    private val context: Context,
    private val record: SharedPrefsNotificationAskRecord,
) {
    fun status(): NotificationPermission = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> NotificationPermission.Granted
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED -> NotificationPermission.Granted
        record.asked -> NotificationPermission.Denied
        else -> NotificationPermission.NotDetermined
    }
}

/** The ask: requests the notification permission, records it, and reports the new status. */
@Composable
fun rememberNotificationAskMoment(
    reader: AndroidNotificationPermissionReader,
    record: SharedPrefsNotificationAskRecord,
    onResult: (NotificationPermission) -> Unit,
): () -> Unit {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        record.asked = true
        onResult(reader.status())
    }
    return {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) onResult(reader.status())
        else launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
