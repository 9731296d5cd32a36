/*
 * An enum with only the two connectors; no values or behaviour are attached to them.
 */
package app.synotor.conditions

/**
 * How a group node combines its children's results.
 */
enum class ConnectorType {
    And,
    Or
}
