package com.bririlia.demo.ui.permissions

/** Estado de un permiso de Android en tiempo de ejecución. */
enum class PermissionStatus {
    GRANTED,

    /** No concedido; pedirlo de nuevo vuelve a mostrar el diálogo del sistema. */
    DENIED,

    /** Denegado sin que el sistema vuelva a preguntar: solo se puede conceder desde Ajustes. */
    PERMANENTLY_DENIED,
}
