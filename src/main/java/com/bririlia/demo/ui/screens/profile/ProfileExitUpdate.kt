/*
 * Runs the profile exit taken from the application object, choosing between an account and an
 * anonymous leave, and writes the result into Compose state for the caller.
 */
package com.bririlia.demo.ui.screens.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bririlia.demo.AppContainer
import com.bririlia.demo.BririLiaApplication
import com.bririlia.demo.data.account.ExitOutcome

internal suspend fun runProfileExit(
    context: Context,
    isAccountProfile: Boolean,
    container: AppContainer,
    exitOutcomeState: MutableState<ExitOutcome?>,
) {
    val exit = (context.applicationContext as BririLiaApplication).profileExit()
    val outcome = if (isAccountProfile) exit.leaveAccount() else exit.leaveAnonymous()
    // Only anonymous profiles are signed out of settings here, after leaveAnonymous returns;
    // account profiles skip this step.
    if (!isAccountProfile) container.settings.signOut()
    // The outcome is written last, so observers see it only after any sign-out has finished.
    exitOutcomeState.value = outcome
}
