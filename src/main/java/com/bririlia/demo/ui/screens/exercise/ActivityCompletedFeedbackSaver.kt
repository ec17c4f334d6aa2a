/*
 * Suspend save action that reads the current feeling and comment states, attaches them as feedback
 * to the given activity, then navigates to the Achievement route keyed by the activity type's
 * name.
 */
package com.bririlia.demo.ui.screens.exercise

import androidx.compose.runtime.MutableState

import com.bririlia.demo.AppContainer
import com.bririlia.demo.core.model.ActivityType
import com.bririlia.demo.core.model.Feeling
import com.bririlia.demo.ui.navigation.Achievement
import com.bririlia.demo.ui.navigation.Navigator

/** Save callback declared in [ActivityCompletedScreen]. */
internal class ActivityCompletedFeedbackSaver(
    private val container: AppContainer,
    private val activityId: Long,
    private val navigator: Navigator,
    private val activity: ActivityType,
    private val feelingState: MutableState<String>,
    private val commentState: MutableState<String>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // State values are read at invocation time, so the latest user input gets saved.
        container.activities.attachFeedback(
            activityId,
            Feeling.fromName(feelingState.value),
            commentState.value,
        )
        navigator.go(Achievement(activity.name))
    }
}
