package app.manifest

/**
 * activatedAt may be null; colours stay as raw strings.
 */
data class EmergencyConfig(val id: Int, val title: String, val message: String, val priority: Int, val bgColor: String, val textColor: String, val activatedAt: String?, val enableSiren: Boolean)
