/*
 * Cleans strings taken from the panel, returning null for anything out of shape.
 */
@file:JvmName("PanelConfigClientKt")

package tv.own.owntv.features.setup

import java.util.Locale

private val PanelAccentPattern = Regex("^#[0-9a-fA-F]{6}$")

/**
 * " #a1b2c3 " becomes "#A1B2C3"; "#abc" or "red" give null.
 */
internal fun normalizePanelAccent(value: String): String? {
    val trimmed = value.trim()
    return trimmed.takeIf { PanelAccentPattern.matches(it) }?.uppercase(Locale.ROOT)
}

internal fun normalizePanelUserAgent(value: String): String? {
    // Only printable ASCII up to 512 characters is accepted.
    if (value.length > 512 || value.any { it.code !in 0x20..0x7E }) return null
    return value.trim()
}
