package tv.own.owntv.core.parser

/** One entry of an M3U playlist: its #EXTINF attributes and the stream address after it. */
data class M3uEntry(
    val name: String,
    val url: String,
    val tvgId: String?,
    val logo: String?,
    val group: String?,
    val number: Int?,
)

/** A parsed M3U playlist; [guideUrl] is the header's url-tvg / x-tvg-url, when given. */
data class M3uPlaylist(val guideUrl: String?, val entries: List<M3uEntry>)

object M3uParser {
    private val attribute = Regex("""([\w-]+)="([^"]*)"""")

    /** Reads an extended M3U playlist; fails when the text is not one. */
    fun parse(text: String): M3uPlaylist {
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        require(lines.firstOrNull()?.startsWith("#EXTM3U") == true) { "Not an M3U playlist" }
        val header = attributes(lines.first())
        val entries = mutableListOf<M3uEntry>()
        var info: String? = null
        for (line in lines.drop(1)) {
            when {
                line.startsWith("#EXTINF") -> info = line
                line.startsWith("#") -> Unit
                info != null -> {
                    val attrs = attributes(info.substringBefore(','))
                    val title = info.substringAfter(',', "").trim()
                    entries += M3uEntry(
                        name = title.ifEmpty { attrs["tvg-name"] ?: line },
                        url = line,
                        tvgId = attrs["tvg-id"]?.takeIf { it.isNotBlank() },
                        logo = attrs["tvg-logo"]?.takeIf { it.isNotBlank() },
                        group = attrs["group-title"]?.takeIf { it.isNotBlank() },
                        number = attrs["tvg-chno"]?.toIntOrNull(),
                    )
                    info = null
                }
            }
        }
        return M3uPlaylist(header["url-tvg"] ?: header["x-tvg-url"], entries)
    }

    private fun attributes(line: String): Map<String, String> =
        attribute.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
}
