/*
 * MQTT connect outcomes; VALUES caches values() so ordinal lookups skip the per-call array copy.
 */
package mqtt;

public enum ConnectReturnCode {
	SUCCESS,
	UNSUPPORTED_PROTOCOL_VERSION,
	IDENTIFIER_REJECTED,
	SERVER_UNAVAILABLE,
	BAD_USER_NAME_OR_PASSWORD,
	NOT_AUTHORIZED;
	public static final ConnectReturnCode[] VALUES = values();
}
