/*
 * Calls refresh every 15 seconds and reports any error through error; it stops on cancellation or
 * on a denied StaffFailure.
 */
package com.bririlia.demo.ui.screens.staff

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun staffRefreshLoop(
    client: StaffClient,
    access: MutableState<JSONObject?>,
    days: MutableIntState,
    dashboard: MutableState<JSONObject?>,
    people: MutableState<List<JSONObject>>,
    contents: MutableState<List<JSONObject>>,
    settings: MutableState<JSONObject?>,
    error: MutableState<String?>
) {
    while (true) {
        try {
            refresh(client, access, days, dashboard, people, contents, settings, error)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the coroutine ends instead of being shown as an error.
            throw cause
        } catch (cause: Exception) {
            error.value = cause.userMessage()
            // A denied account loses its access and stops polling
            if (cause is StaffFailure && cause.denied) {
                access.value = null
                break
            }
        }
        // The wait follows both successful and failed rounds, so errors do not make retries
        // faster.
        delay(15_000L)
    }
}
