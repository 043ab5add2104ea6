/*
 * Defines the Room row for the device command queue, one row per command received from the
 * backend. A row holds the command's status, timestamps, attempt count and acknowledgement flag.
 * The unique serverId index allows at most one row per backend id.
 */
package com.jaltevia.signage.mdm

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "command_queue",
    indices = [
        Index(value = ["serverId"], unique = true),
        Index(value = ["status"]),
        Index(value = ["category"]),
        Index(value = ["createdAt"])
    ]
)
data class CommandEntity(

    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val serverId: String,
    val type: String,
    val payloadJson: String,
    val category: String = "system",
    val status: String = "PENDING",
    val createdAt: Long = System.currentTimeMillis(),
    val executingAt: Long? = null,
    val completedAt: Long? = null,
    val attemptCount: Int = 0,
    val maxRetries: Int = 3,
    val isFatal: Boolean = false,
    val errorMessage: String? = null,
    val resultPayload: String? = null,
    val ackSent: Boolean = false
) {
    /**
     * Matches type exactly and case-sensitively against RESTART_TYPES, so "Reboot" is not a
     * restart command.
     */
    val isRestartClass: Boolean
        get() = type in RESTART_TYPES

    /**
     * With the default maxRetries of 3, a FAILED non-fatal row with attemptCount 2 qualifies, but
     * one with attemptCount 3 does not. PENDING rows never qualify.
     */
    val isRetryable: Boolean
        get() = status == "FAILED" && !isFatal && attemptCount < maxRetries

    /**
     * Leaves out payloadJson, errorMessage and resultPayload, so printed commands show none of
     * that text.
     */
    override fun toString(): String =
        "Command(id=$id serverId=$serverId type=$type category=$category status=$status attempts=$attemptCount fatal=$isFatal)"

    companion object {
        /** A new PENDING row for a command received from the backend. */
        fun create(serverId: String, type: String, payload: String, category: String) =
            CommandEntity(serverId = serverId, type = type, payloadJson = payload, category = category)

        private val RESTART_TYPES = setOf("reboot", "restart_app")
    }
}
