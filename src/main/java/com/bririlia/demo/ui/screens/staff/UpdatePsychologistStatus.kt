/*
 * Sends a PATCH to the psychologists endpoint with the psychologist's email and the new status.
 */
package com.bririlia.demo.ui.screens.staff

import org.json.JSONObject

internal suspend fun updatePsychologistStatus(
    client: StaffClient,
    psychologist: JSONObject,
    status: String
) {
    val payload = JSONObject()
        .put("email", psychologist.optString("email"))
        .put("status", status)
    client.request("psychologists", "PATCH", payload)
}
