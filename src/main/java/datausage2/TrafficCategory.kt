package datausage2

/** Traffic classes of the data-usage report; the ordinal indexes [TrafficCounters]. */
enum class TrafficCategory { MEDIA, HEARTBEAT, SCREENSHOT, MANIFEST, OTA, LOGS, RSS, WEATHER_STOCKS }
