/*
 * Other names for SdkLogger; each alias is the same type.
 */
package app.logging

typealias SynoTorLogger = SdkLogger

typealias AppLogger = SdkLogger

typealias LogHelper = SdkLogger

typealias DebugLogger = SdkLogger

typealias RemoteLogger = SdkLogger
