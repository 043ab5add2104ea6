package app.source

import config.Config
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class CoroutineLoader(
    private val source: Source2,
    private val config: Config,
    private val lock: Semaphore,
    private val holder: Holder,
) {
    /**
     * The semaphore caps concurrent loads, and runInterruptible interrupts the blocking load if
     * the coroutine is cancelled.
     */
    suspend fun loadSuspending(): LoadResult = lock.withPermit { runInterruptible { holder.load(source, config) } }
}
