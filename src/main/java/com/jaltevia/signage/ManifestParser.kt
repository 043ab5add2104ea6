/*
 * Turns manifest JSON text into a DeviceManifest. parseManifest reads the top-level fields and
 * optional sections, toWindow builds each window with its items and zones, and the small JSONArray
 * and JSONObject helpers turn absent arrays and objects into empty lists and maps. plain converts
 * nested JSON recursively, so zone config, animation, rules and bindings hold only Kotlin maps,
 * lists and scalar values.
 */
package com.jaltevia.signage

import app.manifest.AssetType
import app.manifest.BgAudioConfig
import app.manifest.BgAudioSlot
import app.manifest.DeviceManifest
import app.manifest.EmergencyConfig
import app.manifest.FallbackAsset
import app.manifest.ManifestAsset
import app.manifest.ManifestItem
import app.manifest.ManifestWindow
import app.manifest.ManifestZone
import app.manifest.PowerSchedule
import app.manifest.TransitionType
import app.manifest.ZoneType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses a manifest as the backend sends it and as PlaybackEngine.toJson writes it (the same
 * field names). A missing required field throws JSONException; items and zones of an unknown
 * type are skipped; absent sections (power schedule, background audio, fallback, emergency) are
 * null.
 */
fun String.parseManifest(): DeviceManifest {
    // Malformed text throws JSONException here, before any field is read.
    val o = JSONObject(this)
    // manifestVersion, publishId and hash use the throwing getters; the other top-level strings
    // read as "" when absent, except validUntil, which becomes null.
    return DeviceManifest(
        manifestVersion = o.getInt("manifestVersion"),
        deviceId = o.optString("deviceId"),
        generatedAt = o.optString("generatedAt"),
        validFrom = o.optString("validFrom"),
        validUntil = o.optStringOrNull("validUntil"),
        publishId = o.getString("publishId"),
        windows = o.optJSONArray("windows").objects().map { it.toWindow() },
        assets = o.optJSONArray("assets").objects().map { a ->
            ManifestAsset(a.getString("assetId"), a.getString("uri"), a.optStringOrNull("checksumSha256"),
                if (a.has("sizeBytes") && !a.isNull("sizeBytes")) a.getLong("sizeBytes") else null,
                a.optStringOrNull("mimeType"), a.optStringOrNull("localPath"))
        },
        hash = o.getString("hash"),
        powerSchedule = o.optJSONObject("powerSchedule")?.let { p ->
            PowerSchedule(p.optString("onTime"), p.optString("offTime"), p.optJSONArray("activeDays").strings(),
                p.optString("timezone"), p.optBoolean("enabled", true))
        },
        bgAudio = o.optJSONObject("bgAudio")?.let { b ->
            BgAudioConfig(b.optJSONArray("slots").objects().map { s ->
                BgAudioSlot(s.getString("assetId"), s.getString("trackUrl"), s.optString("trackName"),
                    if (s.has("trackSize") && !s.isNull("trackSize")) s.getLong("trackSize") else null,
                    s.optString("startTime"), s.optString("endTime"), s.optJSONArray("activeDays").strings())
            })
        },
        fallback = o.optJSONObject("fallback")?.let { f ->
            FallbackAsset(f.getString("assetId"), f.getString("uri"), f.optString("mimeType"))
        },
        emergency = o.optJSONObject("emergency")?.let { e ->
            EmergencyConfig(e.getInt("id"), e.optString("title", "Emergency"), e.optString("message"), e.optInt("priority", 2),
                e.optString("bgColor"), e.optString("textColor"), e.optStringOrNull("activatedAt"), e.optBoolean("enableSiren"))
        },
    )
}

/**
 * Defaults for absent fields: loop is true; per item, durationSec is 10 and volume 100; per zone,
 * readiness is "ready", durationSec 10, volume 100, transition "cut", lifecycleVersion 1,
 * watchdogMs 0, and x, y, w, h and z are 0.
 */
private fun JSONObject.toWindow() = ManifestWindow(
    id = getString("id"),
    start = optString("start"),
    end = optString("end"),
    loop = optBoolean("loop", true),
    items = optJSONArray("items").objects().mapNotNull { i ->
        val type = AssetType.fromValue(i.optString("type")) ?: return@mapNotNull null
        // An item whose type matched still needs id and assetId, or the whole parse throws.
        ManifestItem(i.getString("id"), i.getString("assetId"), type, i.optInt("durationSec", 10),
            TransitionType.fromValue(i.optStringOrNull("transition")), i.optInt("volume", 100))
    },
    zones = optJSONArray("zones").objects().mapNotNull { z ->
        val type = ZoneType.fromValue(z.optString("type")) ?: return@mapNotNull null
        // A zone whose type matched still throws without an id; config and animation become maps,
        // and rules and bindings become lists, each empty when absent.
        ManifestZone(
            id = z.getString("id"), type = type, readiness = z.optString("readiness", "ready"),
            x = z.optInt("x"), y = z.optInt("y"), w = z.optInt("w"), h = z.optInt("h"), z = z.optInt("z"),
            assetId = z.optStringOrNull("assetId"), assetIds = z.optJSONArray("assetIds").strings(),
            feedUrl = z.optStringOrNull("feedUrl"), dataUrl = z.optStringOrNull("dataUrl"),
            durationSec = z.optInt("durationSec", 10), volume = z.optInt("volume", 100),
            transition = z.optString("transition", "cut"),
            config = z.optJSONObject("config").toMap(),
            lifecycleVersion = z.optInt("lifecycleVersion", 1), watchdogMs = z.optInt("watchdogMs", 0),
            animation = z.optJSONObject("animation").toMap(),
            rules = z.optJSONArray("rules").toList(), bindings = z.optJSONArray("bindings").toList(),
        )
    },
)

/**
 * A missing key and JSON null both give null; any other value goes through getString, which
 * coerces a number such as 42 to "42".
 */
private fun JSONObject.optStringOrNull(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null

/**
 * Elements that are not objects are skipped, so [{"a":1}, 3] yields one object.
 */
private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Every element goes through getString, so [1, "x"] yields ["1", "x"].
 */
private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

/**
 * Keys whose value is JSON null are dropped: {"a":1,"b":null,"c":{"d":[2,null]}} becomes a=1 and c
 * holding d=[2].
 */
private fun JSONObject?.toMap(): Map<String, Any> =
    if (this == null) emptyMap() else keys().asSequence().mapNotNull { k -> plain(get(k))?.let { k to it } }.toMap()

/**
 * Null elements are dropped, so the list can be shorter than the array.
 */
private fun JSONArray?.toList(): List<Any> = if (this == null) emptyList() else (0 until length()).mapNotNull { plain(get(it)) }

/** Nested objects and arrays become maps and lists; JSON null is dropped. */
private fun plain(v: Any?): Any? = when (v) {
    // Both Kotlin null and the JSONObject.NULL sentinel map to null, which the callers' mapNotNull
    // then discards.
    null, JSONObject.NULL -> null
    is JSONObject -> v.toMap()
    is JSONArray -> v.toList()
    else -> v
}
