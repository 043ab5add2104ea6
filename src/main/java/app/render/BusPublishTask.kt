package app.render

/** The physical screen size the web zone's scans scale element bounds to (from ScreenMetrics). */
internal object BusPublishTask {
    fun physicalWidth(): Int = ScreenMetrics.screenWidth()
    fun physicalHeight(): Int = ScreenMetrics.screenHeight()
}
