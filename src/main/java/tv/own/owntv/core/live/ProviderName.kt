package tv.own.owntv.core.live

/** A provider's category or channel name without its tags: [country] and the other [tags] it carried. */
data class ProviderName(
    val name: String,
    val tags: List<String> = emptyList(),
    val country: String? = null,
)
