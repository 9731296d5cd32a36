package com.synotor.common.utils.log.datadog

import app.logging2.Attributes

/**
 * Troubleshooting-specific log entry.
 */
public data class TroubleshooterEntry(
    val app: String = "mobile-native",
    val level: String,
    val tag: String = "",
    val message: String,
    val identifier: String = "",
    val timeStamp: Long,
    val index: Int = 0,
    val stack: String? = null,
    var retry: Int = 0,
    val platform: String = "Android",
    val attributes: Attributes? = null,
)
