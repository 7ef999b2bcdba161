package tv.own.owntv.features.setup

/**
 * Finds the server for a panel provider: by [id] when given, otherwise by [url]
 * (with [name] deciding between several servers on that URL), otherwise by [name].
 * Returns null unless exactly one server matches.
 */
fun matchPanelProvider(
    id: Int?,
    url: String,
    name: String,
    servers: List<PanelServer>,
): PanelServer? {
    if (id != null) return servers.singleOrNull { it.id == id }
    val byUrl = servers.filter { it.url.trimEnd(*charArrayOf()) == url.trimEnd(*charArrayOf()) }
    if (byUrl.size == 1) return byUrl.single()
    if (byUrl.size > 1) return byUrl.singleOrNull { it.name == name }
    return servers.singleOrNull { it.name == name }
}

/**
 * Rewrites [url] onto [newBase] when it sits under [oldBase]; other addresses
 * are returned unchanged.
 */
fun movePanelAddress(url: String, oldBase: String, newBase: String): String {
    val old = oldBase.trimEnd(*charArrayOf())
    if (url != old && !url.startsWith("$old/") && !url.startsWith("$old?")) return url
    return newBase.trimEnd(*charArrayOf()) + url.removePrefix(old)
}
