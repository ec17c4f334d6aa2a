/*
 * Lists the two results that a conversation delete can report.
 */
package com.bririlia.demo.data.repository

enum class DeleteOutcome {
    DELETED,
    DELETED_HERE_PENDING_ACCOUNT,
}
