package k7

/** The coroutine job type under the name the reconciler declares. */
typealias w1_2 = kotlinx.coroutines.Job
