/*
 * Immutable value pair of a language and its data file URL.
 */
package synotor.core

data class LanguageReloadFallback(val language: String, val dataFileUrl: String)
