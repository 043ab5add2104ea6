package status

/**
 * The player's state as the heartbeat reports it (lower-cased) and as the manifest poll reads it
 * to pick its interval.
 */
enum class DeviceStatus { IDLE, DOWNLOADING, VERIFYING, READY, PLAYING, ERROR, EMERGENCY, EMERGENCY_ACTIVE }
