package datausage2

import java.util.concurrent.atomic.AtomicLong

/** Bytes counted by BandwidthInterceptor per [TrafficCategory] ordinal: uploads and downloads. */
object TrafficCounters {
    val counters: Array<AtomicLong> = Array(TrafficCategory.entries.size) { AtomicLong() }
    val downloadCounters: Array<AtomicLong> = Array(TrafficCategory.entries.size) { AtomicLong() }
}
