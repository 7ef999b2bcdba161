package tv.own.owntv.core.metadata

/**
 * Image addresses of the metadata service: a cached image path ("/abc.jpg") at a size token
 * ("w300", "w1280", "original"). The base follows the service address setting.
 */
object MetadataImages {
    @Volatile
    var base: String = ""

    fun backdrop(path: String?, size: String = "w780"): String? = url(path, size)

    fun poster(path: String?): String? = url(path, "w500")

    fun logo(path: String?): String? = url(path, "w500")

    fun profile(path: String?): String? = url(path, "w185")

    private fun url(path: String?, size: String): String? {
        val p = path?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (p.startsWith("http://") || p.startsWith("https://")) return p
        return "${base.trimEnd('/')}/t/p/$size/${p.trimStart('/')}"
    }
}
