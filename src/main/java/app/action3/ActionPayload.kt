/*
 * Immutable duration, key and value triple whose equals, hashCode and toString all use those three
 * fields, so equal payloads give equal hashes.
 */
package app.action3

import app.util.HashCombiner
import app.util.StringBuilders

/**
 * WMDataActionPayload class
 */
class ActionPayload(
    val durationMs: Long,
    val key: String,
    val value: String,
) {
    override fun toString(): String {
        return StringBuilders.appendStringAndChar(
            StringBuilder("WMDataActionPayload(durationMs=")
                .append(durationMs).append(", key=").append(key).append(", value="), value, ')')
    }

    override fun hashCode(): Int {
        // Starts from the duration hash times 31, folds in the key via HashCombiner, then adds the
        // value hash.
        return HashCombiner.combineStringHash(durationMs.hashCode() * 31, 31, key) + value.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActionPayload) return false

        if (durationMs != other.durationMs) return false
        if (key != other.key) return false
        if (value != other.value) return false

        return true
    }
}
