/*
 * Reuses an existing emergency override type under a manifest package name.
 */
package app.manifest

typealias EmergencyConfig = com.jaltevia.signage.EmergencyOverride
