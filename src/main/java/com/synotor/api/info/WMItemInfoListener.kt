/*
 * Host callbacks for an item being presented, dismissed or acted on; action params may be null.
 */
package com.synotor.api.info

interface WMItemInfoListener {
    fun onItemPresented(info: WMItemInfo)

    fun onItemDismissed(info: WMItemInfo)

    fun onItemAction(info: WMItemInfo, params: Map<String?, String?>?)
}
