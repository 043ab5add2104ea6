/*
 * Carries screen and canvas sizes plus a string for where the bounds came from.
 */
package app.render

data class Snapshot(
    val screenWidth: Int,
    val screenHeight: Int,
    val canvasWidth: Int,
    val canvasHeight: Int,
    val boundsSource: String,
)
