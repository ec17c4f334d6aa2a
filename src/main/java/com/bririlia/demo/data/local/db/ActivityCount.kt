/*
 * One row of ActivityDao.observeCounts: an activity type and its number of rows.
 */
package com.bririlia.demo.data.local.db

data class ActivityCount(
    val type: String,
    val count: Int,
)
