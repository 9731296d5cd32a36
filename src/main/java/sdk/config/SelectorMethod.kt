/*
 * Has a single constant, detect, with a lowercase name.
 */
package sdk.config

/**
 * How the content language is chosen (config "setSynoTorLanguage.method").
 */
enum class SelectorMethod {
    detect
}
