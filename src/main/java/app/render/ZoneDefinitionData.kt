package app.render

/** A zone of a manifest window under the name the render engine gives it. */
typealias ZoneDefinitionData = app.manifest.ManifestZone
