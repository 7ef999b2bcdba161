package tv.own.owntv.features.setup

/** A panel server: its id, display name and base URL. */
data class PanelServer(val id: Int, val name: String, val url: String)
