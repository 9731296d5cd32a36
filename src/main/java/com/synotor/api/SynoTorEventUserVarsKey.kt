/*
 * Ties each user-variable key to the lowercase string carried in `value`.
 */
package com.synotor.api

enum class SynoTorEventUserVarsKey(val value: String) {
    NAME("name"),
    ROLE("role"),
    TYPE("type"),
    STATUS("status"),
    INFO("info")
}
