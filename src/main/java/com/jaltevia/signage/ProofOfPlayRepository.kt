package com.jaltevia.signage

/** The DI graph and ProofOfPlaySyncWorker name the proof-of-play uploader by this name. */
typealias ProofOfPlayRepository = LegacyPlayFlusher
