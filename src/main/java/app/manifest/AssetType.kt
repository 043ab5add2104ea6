package app.manifest

/** A timeline item's kind; [value] is its name in the manifest JSON. */
enum class AssetType(val value: String) {
    VIDEO("video"), IMAGE("image"), TEMPLATE("template"), WEB_URL("web_url"), CUSTOM_LAYOUT("custom_layout");

    companion object {
        fun fromValue(value: String): AssetType? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
