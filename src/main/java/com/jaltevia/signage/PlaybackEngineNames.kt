package com.jaltevia.signage

/** The playback engine and its tasks under the names their callers use. */
typealias PlaybackEngineV2 = PlaybackEngine
typealias OrientationTask = OrientationRunnable
typealias ManifestApplyTask = TimelineTask
