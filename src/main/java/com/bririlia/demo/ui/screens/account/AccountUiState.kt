package com.bririlia.demo.ui.screens.account

/**
 * Every field has a default, so AccountUiState() is the FORM step with no error, info, emails or
 * uid.
 */
data class AccountUiState(
    val step: AccountStep = AccountStep.FORM,
    val creating: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val info: String? = null,
    /** Cuenta a verificar (paso [AccountStep.VERIFY]). */
    val verificationEmail: String? = null,
    /** Cuenta pendiente de retomar verificación (paso [AccountStep.RESUME]). */
    val resumeEmail: String? = null,
    /** Título del resultado final. */
    val doneTitle: String = "",
    /** Mensaje del resultado final. */
    val doneBody: String = "",
    val uid: String? = null,
)
