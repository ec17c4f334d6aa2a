/*
 * Sorts staff JSON objects by their name field using case-sensitive string ordering.
 */
package com.bririlia.demo.ui.screens.staff

import org.json.JSONObject

internal class StaffByNameComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(a.optString("name"), b.optString("name"))
}
