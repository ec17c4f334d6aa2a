/*
 * Holds one remote delete for a single conversation id as a suspend function object, which runs
 * when invoked.
 */
package com.bririlia.demo.data.repository

internal class DeleteRemoteAction(
    private val remote: ConversationRemote,
    private val conversationId: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        remote.delete(conversationId)
    }
}
