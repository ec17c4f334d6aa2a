/*
 * Signs a staff member in through Google, loads their access record and stores it in access only
 * when its role agrees with the selected login kind.
 */
package com.bririlia.demo.ui.screens.staff

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bririlia.demo.data.account.AuthOutcome
import com.bririlia.demo.data.account.FirebaseAccountAuth
import com.bririlia.demo.data.account.message
import org.json.JSONObject

internal suspend fun googleSignInAccess(
    firebaseAccount: FirebaseAccountAuth,
    context: Context,
    client: StaffClient,
    loginKind: MutableState<String>,
    access: MutableState<JSONObject?>
) {
    val outcome = firebaseAccount.signInWithGoogle(context)
    // Anything but SignedIn throws; outcomes that are not a Failure are reported as an unconfirmed
    // email.
    if (outcome !is AuthOutcome.SignedIn) throw StaffFailure(
        when (outcome) { is AuthOutcome.Failure -> outcome.reason.message(); else -> "Confirma tu correo antes de continuar." }
    )
    val account = client.request("access")
    // The account's role has to match the chosen kind of login
    if ((loginKind.value == "Administrador") != (account.optString("role") == "admin")) {
        throw StaffFailure("El rol de esta cuenta no corresponde al acceso elegido.", true)
    }
    // access stays unchanged on every failure path above.
    access.value = account
}
