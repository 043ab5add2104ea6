package com.jaltevia.signage

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Device operations on the backend; the unpair runs UnpairDeviceContinuation (best effort). */
class OperationService(private val context: Context) {
    @Suppress("UNCHECKED_CAST")
    suspend fun unpair(): Boolean = withContext(Dispatchers.IO,
        UnpairDeviceContinuation(context, null) as suspend CoroutineScope.() -> Boolean)
}
