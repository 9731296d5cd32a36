/*
 * The calendar units in which a repeat interval is counted.
 */
package app.config

/**
 * Unit of a repetition interval, written lower-cased in the settings JSON.
 */
enum class IntervalUnit {
    DAYS,
    WEEKS,
    MONTHS
}
