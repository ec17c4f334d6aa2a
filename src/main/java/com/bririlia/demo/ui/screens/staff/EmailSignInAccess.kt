/*
 * Signs a staff member in with email and password, loads their access record from the staff server
 * and stores it in access only when its role matches the chosen login kind.
 */
package com.bririlia.demo.ui.screens.staff

import androidx.compose.runtime.MutableState
import com.bririlia.demo.data.account.AuthOutcome
import com.bririlia.demo.data.account.FirebaseAccountAuth
import com.bririlia.demo.data.account.message
import org.json.JSONObject

internal suspend fun emailSignInAccess(
    firebaseAccount: FirebaseAccountAuth,
    client: StaffClient,
    enteredEmail: MutableState<String>,
    password: MutableState<String>,
    loginKind: MutableState<String>,
    access: MutableState<JSONObject?>
) {
    val outcome = firebaseAccount.signInWithEmail(enteredEmail.value, password.value)
    // Any outcome other than SignedIn throws; a Failure reports its own reason, and every other
    // outcome is treated as an unconfirmed email.
    if (outcome !is AuthOutcome.SignedIn) throw StaffFailure(
        when (outcome) { is AuthOutcome.Failure -> outcome.reason.message(); else -> "Confirma tu correo en Firebase antes de continuar." }
    )
    // The password is cleared only after a successful sign-in, so a failed attempt keeps it.
    password.value = ""
    val account = client.request("access")
    // The account's role has to match the chosen kind of login
    if ((loginKind.value == "Administrador") != (account.optString("role") == "admin")) {
        throw StaffFailure("El rol de esta cuenta no corresponde al acceso elegido.", true)
    }
    access.value = account
}
