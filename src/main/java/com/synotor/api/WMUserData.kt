package com.synotor.api

/**
 * The WMUserData class contains details about the user and the current session.
 *
 * @property userAttributesMap The user variables
 * @property sessionDuration Duration of the user session
 * @property deviceVersion The device OS version
 * @property deviceId The user's device id
 * @property deviceModel Device model
 * @property deviceOrientation The current screen orientation of the user
 * @property appVersion The current version of the app
 * @property appName The name of the app
 * @property locale Language for items
 * @property sdkVer SDK version
 * @property sessionId ID of the current user session
 * @property isNewUser Whether the user is perceived as a new user
 * @property timezone Current user time zone
 * @property network Current network of the user
 * @property systemName System name of the application
 * @property timestamp Date and time of the current request
 */
data class WMUserData(
    val userAttributesMap: Map<String, Any?>,
    val sessionDuration: Double,
    val deviceVersion: String,
    val deviceId: String,
    val deviceModel: String,
    val deviceOrientation: String,
    val appVersion: String,
    val appName: String,
    val locale: String,
    val sdkVer: String,
    val sessionId: String,
    val isNewUser: String,
    val timezone: String,
    val network: String,
    val systemName: String,
    val timestamp: String
)
