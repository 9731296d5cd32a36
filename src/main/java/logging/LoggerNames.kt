/*
 * Four aliases, all naming the same SdkLogger type.
 */
package logging

typealias SdkLogger = app.logging.SdkLogger

typealias AppLogger = app.logging.SdkLogger

typealias Logger = app.logging.SdkLogger

typealias InternalLogger = app.logging.SdkLogger
