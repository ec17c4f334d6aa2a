package com.bririlia.demo.ui.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Un permiso de Android pedido con la Activity Result API. [status] es estado de Compose: la
 * pantalla se recompone cuando el usuario responde o vuelve de Ajustes con otro permiso.
 */
@Stable
class RuntimePermission internal constructor(
    private val context: Context,
    private val activity: Activity?,
    private val permission: String,
) {
    var status: PermissionStatus by mutableStateOf(
        if (isGrantedNow()) PermissionStatus.GRANTED else PermissionStatus.DENIED,
    )
        private set

    val isGranted: Boolean
        get() = status == PermissionStatus.GRANTED

    internal var launcher: ActivityResultLauncher<String>? = null

    /** Muestra el diálogo del sistema; la respuesta llega al callback de [rememberRuntimePermission]. */
    fun request() {
        launcher?.launch(permission)
    }

    /** Abre la ficha de la app en Ajustes, donde se puede conceder un permiso bloqueado. */
    fun openAppSettings() {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        )
        if (activity != null) {
            activity.startActivity(intent)
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    internal fun onRequestResult(granted: Boolean) {
        // Tras una negativa, si el sistema ya no mostraría la explicación, no volverá a preguntar.
        status = when {
            granted -> PermissionStatus.GRANTED
            activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ->
                PermissionStatus.PERMANENTLY_DENIED
            else -> PermissionStatus.DENIED
        }
    }

    /** Relee el permiso (p. ej. al volver de Ajustes); un bloqueo sigue bloqueado mientras no se conceda. */
    internal fun refresh() {
        status = when {
            isGrantedNow() -> PermissionStatus.GRANTED
            status == PermissionStatus.PERMANENTLY_DENIED -> PermissionStatus.PERMANENTLY_DENIED
            else -> PermissionStatus.DENIED
        }
    }

    private fun isGrantedNow(): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Recuerda el permiso [permission] de esta pantalla. [onResult] recibe el estado tras cada respuesta
 * al diálogo del sistema.
 */
@Composable
fun rememberRuntimePermission(
    permission: String,
    onResult: (PermissionStatus) -> Unit = {},
): RuntimePermission {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val currentOnResult by rememberUpdatedState(onResult)
    val state = remember(permission) { RuntimePermission(context, activity, permission) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        state.onRequestResult(granted)
        currentOnResult(state.status)
    }
    SideEffect { state.launcher = launcher }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, state) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) state.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    return state
}
