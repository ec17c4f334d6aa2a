/*
 * Invalidates the API client's sessions, deletes all personal data held by the container, then
 * resets navigation to Landing, in that order.
 */
package com.bririlia.demo.ui.screens.profile

import com.bririlia.demo.AppContainer
import com.bririlia.demo.ui.navigation.Landing
import com.bririlia.demo.ui.navigation.Navigator

internal suspend fun deleteAllPersonalDataAndLeave(container: AppContainer, navigator: Navigator) {
    container.apiClient.sessions.invalidate()
    container.deleteAllPersonalData()
    navigator.reset(Landing)
}
