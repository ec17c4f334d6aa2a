/*
 * Sends the open staff editor's body to the endpoint that editor maps to, then closes the editor.
 */
package com.bririlia.demo.ui.screens.staff

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun saveStaffEdit(
    client: StaffClient,
    body: JSONObject,
    editor: MutableState<String?>,
    editingContent: MutableState<JSONObject?>,
) {
    when (editor.value) {
        "person" -> client.request("psychologists", "POST", body)
        "content" -> client.request(
            editingContent.value?.let { "content/${it.optString("id")}" } ?: "content",
            if (editingContent.value != null) "PATCH" else "POST",
            body,
        )
        else -> client.request("settings", "PUT", body)
    }
    editor.value = null
}
