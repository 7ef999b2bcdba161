package tv.own.owntv.core.live

/**
 * Reads the tags that providers put into names, such as "UK | Sports HD", "[DE] News" or
 * "|FR| Cinema 4K": a leading country code and quality marks.
 */
object ProviderTags {
    private val prefix = Regex("""^\s*(?:\[([A-Za-z]{2,3})]|\|([A-Za-z]{2,3})\||([A-Za-z]{2,3})\s*[|:]|([A-Z]{2,3})\s+-)\s*""")
    private val qualities = setOf("SD", "HD", "FHD", "UHD", "4K", "8K", "HEVC", "H265", "RAW")

    fun parse(label: String): ProviderName {
        val match = prefix.find(label)
        val country = match?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }?.uppercase()
        val words = label.substring(match?.range?.last?.plus(1) ?: 0).split(' ').filter { it.isNotBlank() }
        val tags = words.filter { it.trim('[', ']', '(', ')').uppercase() in qualities }
            .map { it.trim('[', ']', '(', ')').uppercase() }
        val name = words.filterNot { it.trim('[', ']', '(', ')').uppercase() in qualities }.joinToString(" ")
        return ProviderName(name.ifEmpty { label.trim() }, tags, country)
    }

    /** The country that every name carries, when they all carry the same one. */
    fun sharedCountry(names: List<ProviderName>): String? =
        names.map { it.country }.distinct().singleOrNull()

    /** The name as a group label: its country is left out when all names share it. */
    fun groupLabel(name: ProviderName, sharedCountry: String?): String =
        if (name.country == null || name.country == sharedCountry) name.name else "${name.country} ${name.name}"
}
