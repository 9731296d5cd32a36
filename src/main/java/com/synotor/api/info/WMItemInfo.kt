package com.synotor.api.info

import com.synotor.api.WMUserData

/**
 * The item shown, dismissed or acted on, with the user and session details at that moment.
 */
data class WMItemInfo(
    val itemId: String?,
    val experienceId: String,
    val userData: WMUserData
)
