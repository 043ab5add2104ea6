package com.jaltevia.signage.mdm

import androidx.room.Dao

/**
 * The command_queue store (implemented by app.device.CommandQueueDaoImpl). Rows are addressed by
 * the server's command id; insert returns -1 when that serverId is already queued.
 */
@Dao
interface CommandQueueDao {
    suspend fun insert(command: CommandEntity): Long
    suspend fun getByCategory(category: String): List<CommandEntity>
    suspend fun isDone(serverId: String): Int
    suspend fun markDone(serverId: String, time: Long)
    suspend fun markFailed(serverId: String, error: String, isFatal: Boolean, time: Long)
    suspend fun clearAll()
    suspend fun getPending(): List<CommandEntity>
    suspend fun getRetryable(cutoff: Long): List<CommandEntity>
    suspend fun getStuckExecuting(): List<CommandEntity>
    suspend fun markAckSent(serverId: String)
    suspend fun markDoneWithResult(serverId: String, result: String, time: Long)
    suspend fun resetStuckExecuting()
    suspend fun cancelPending(serverId: String, time: Long)
    suspend fun getPendingAcks(): List<CommandEntity>
    suspend fun trimCompleted()
    suspend fun markExecuting(serverId: String, time: Long)
}
