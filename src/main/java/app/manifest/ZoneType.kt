package app.manifest

/** A zone's kind; [value] is its name in the manifest JSON. */
enum class ZoneType(val value: String) {
    IMAGE("image"), VIDEO("video"), PLAYLIST("playlist"), CLOCK("clock"), TICKER("ticker"), TEXT("text"),
    NEWS("news"), WEATHER("weather"), STOCKS("stocks"), URL("url"), IFRAME("iframe"), EMBED("embed"),
    WEB_TEMPLATE("web_template"), HTML("html"), LAYOUT("layout"), LANDING("landing"), WIFI("wifi"),
    WEBPAGE("webpage"), DAILY_PLAYLIST("daily_playlist"), FINANCIAL("financial"),
    TALKING_NEWS("talking_news"), TALKING_BIBLE("talking_bible"), TALKING_AI("talking_ai");

    /** The same name, as the zone engine and the health agent read it. */
    val typeName: String get() = value
    val wireName: String get() = value

    companion object {
        fun fromValue(value: String): ZoneType? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
