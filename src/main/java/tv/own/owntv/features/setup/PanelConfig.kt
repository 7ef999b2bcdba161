/*
 * Parsed panel result: optional accent color, server list and optional user agent.
 */
package tv.own.owntv.features.setup

data class PanelConfig(
    val accentColor: String?,
    val servers: List<PanelServer>,
    val userAgent: String? = null,
)
