package tv.own.owntv.core.parser

/** Extra facts of a guide programme, when the guide gives them. */
data class EpgDetails(
    val categoryList: List<String>? = null,
    val year: Int? = null,
    val rating: String? = null,
    val lengthMin: Int? = null,
)
