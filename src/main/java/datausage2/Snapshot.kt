/*
 * Holds eleven per-category Long pairs and derives two sums from them: totalUpBytes adds the first
 * elements and totalValue the second, both recomputed on every read.
 */
package datausage2

data class Snapshot(
    val media: Pair<Long, Long>,
    val ticker: Pair<Long, Long>,
    val rss: Pair<Long, Long>,
    val weatherStocks: Pair<Long, Long>,
    val embed: Pair<Long, Long>,
    val heartbeat: Pair<Long, Long>,
    val ws: Pair<Long, Long>,
    val screenshot: Pair<Long, Long>,
    val manifest: Pair<Long, Long>,
    val ota: Pair<Long, Long>,
    val logs: Pair<Long, Long>,
) {
    /**
     * Sums nine of the eleven pairs; ticker and embed count toward neither totalValue nor
     * totalUpBytes.
     */
    val totalValue: Long get() = media.second + heartbeat.second + ws.second +
            screenshot.second + manifest.second + ota.second + logs.second +
            rss.second + weatherStocks.second
    /**
     * Uses the same nine categories as totalValue, so ticker and embed first elements are left out
     * here too.
     */
    val totalUpBytes: Long  get() = media.first  + heartbeat.first  + ws.first  +
            screenshot.first  + manifest.first  + ota.first  + logs.first +
            rss.first  + weatherStocks.first
}
