/*
 * Groups four Long pairs by content kind; EMPTY sets every pair to zero.
 */
package datausage2

data class Allocation(
    val ticker: Pair<Long, Long>,
    val rss: Pair<Long, Long>,
    val weatherStocks: Pair<Long, Long>,
    val embed: Pair<Long, Long>,
) { companion object { val EMPTY = Allocation(Pair(0L, 0L), Pair(0L, 0L), Pair(0L, 0L), Pair(0L, 0L)) } }
