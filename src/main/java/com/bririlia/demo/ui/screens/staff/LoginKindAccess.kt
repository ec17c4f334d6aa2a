package com.bririlia.demo.ui.screens.staff

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loginKindAccess(
    client: StaffClient,
    loginKind: MutableState<String>,
    access: MutableState<JSONObject?>
) {
    // Uses the existing session without signing in again; access is set only when the role
    // matches.
    val account = client.request("access")
    // The account's role has to match the chosen kind of login
    if ((loginKind.value == "Administrador") != (account.optString("role") == "admin")) {
        throw StaffFailure("Selecciona el acceso correspondiente a tu cuenta.", true)
    }
    access.value = account
}
