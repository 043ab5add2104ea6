package app.threading

import io.reactivex.internal.schedulers.NonBlockingThread
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicLong

class RxThreadFactory(
    private val name: String,
    private val priority: Int = Thread.NORM_PRIORITY,
    private val daemon: Boolean = false,
) : AtomicLong(), ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        // The factory is its own AtomicLong counter, so threads are numbered name-1, name-2 and so
        // on for each factory instance.
        val threadName = name + '-' + incrementAndGet()
        val thread = if (daemon) RxCustomThread(runnable, threadName) else Thread(runnable, threadName)
        thread.priority = priority
        // Every thread is marked daemon here; the daemon flag only chooses RxCustomThread over
        // a plain Thread.
        thread.isDaemon = true
        return thread
    }
    override fun toString(): String = "RxThreadFactory[$name]"
    override fun toByte(): Byte = get().toByte()
    override fun toShort(): Short = get().toShort()

    /** A thread of a scheduler that must not block. */
    class RxCustomThread(runnable: Runnable, name: String) : Thread(runnable, name), NonBlockingThread
}
