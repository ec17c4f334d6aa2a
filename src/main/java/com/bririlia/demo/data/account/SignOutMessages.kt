/*
 * Builds the message shown after sign-out by joining two sentences, in Spanish: one on how the
 * server session ended and one on what happens to the data kept on the phone. The result is always
 * the reason, then a space, then the local part.
 */
package com.bririlia.demo.data.account

import com.bririlia.demo.data.network.SessionEnd

object SignOutMessages {
    fun forOutcome(
        outcome: ExitOutcome,
        accountProfile: Boolean,
    ): String {
        // The when has no else, so it must cover every SessionEnd value, or the code will not
        // compile.
        val reason =
            when (outcome.sessionEnd) {
                SessionEnd.REVOKED -> "Se cerró la conexión con el servidor."
                SessionEnd.NOT_CONFIRMED ->
                    "La sesión se cerró en este teléfono, pero no se pudo confirmar en el " +
                        "servidor (quizá no había conexión); allí vencerá sola."
                SessionEnd.NOTHING_TO_END -> "No había ninguna conexión abierta con el servidor."
            }
        // The first branch that matches wins. Outside an account profile the data is always
        // described as kept. Inside one, leftAccountProfile decides between the data being hidden
        // and the app restarting.
        val local =
            when {
                accountProfile && outcome.leftAccountProfile ->
                    "Los datos de la cuenta siguen guardados en este teléfono y no se " +
                        "mostrarán hasta que vuelvas a iniciar sesión."
                accountProfile ->
                    "La cuenta ya se cerró en este teléfono. Por seguridad, la app se " +
                        "reiniciará; los datos de la cuenta no se mostrarán hasta que vuelvas " +
                        "a iniciar sesión."
                else -> "Tus datos locales se conservan en este teléfono."
            }
        // For example, REVOKED outside an account profile reads "Se cerró la conexión con el
        // servidor. Tus datos locales se conservan en este teléfono."
        return "$reason $local"
    }
}
