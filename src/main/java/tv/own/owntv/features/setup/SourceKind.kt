/*
 * Kinds of source the setup flow distinguishes between.
 */
package tv.own.owntv.features.setup

internal enum class SourceKind { XTREAM, M3U, STALKER }
