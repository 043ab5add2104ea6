package app.download

/** The asset verifier the DI graph provides; the checks themselves run in PublishSyncJob's verify. */
object AssetSource
