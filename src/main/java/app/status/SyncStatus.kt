package app.status

enum class SyncStatus { ERROR }
