/*
 * Models the data-center choice as fixed objects plus a free-form `Custom` case, each exposing its
 * identifier through `value`.
 */
package com.synotor.api

sealed class SynotorDataCenter {
    abstract val value: String

    data object prod : SynotorDataCenter() {
        override val value: String = "prod"
    }

    data object eu : SynotorDataCenter() {
        override val value: String = "eu"
    }

    data object eu01 : SynotorDataCenter() {
        override val value: String = "eu01"
    }

    data object us01 : SynotorDataCenter() {
        override val value: String = "us01"
    }

    data class Custom(override val value: String) : SynotorDataCenter() {
        init {
            // Throws `IllegalArgumentException` for empty or whitespace-only values, so `Custom("
            // ")` fails on construction.
            require(value.isNotBlank()) { "dataCenter value must not be blank" }
        }
    }
}
