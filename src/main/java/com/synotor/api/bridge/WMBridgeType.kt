/*
 * Kinds of external UI bridge; Flutter is the only one listed.
 */
package com.synotor.api.bridge

enum class WMBridgeType {
    FLUTTER
}
