/*
 * Device identity and OS SDK level sent with every log entry.
 */
package app.logging2

data class DeviceInfo(val identifier: String, val osVersion: String, val device: String)
