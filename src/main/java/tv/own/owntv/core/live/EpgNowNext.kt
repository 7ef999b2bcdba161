package tv.own.owntv.core.live

import tv.own.owntv.core.parser.EpgDetails
import tv.own.owntv.core.parser.XtEpgEntry

/** A channel's guide around now: the programme on air, its details, the next one and those after. */
data class EpgNowNext(
    val now: XtEpgEntry?,
    val nowDetails: EpgDetails?,
    val next: XtEpgEntry?,
    val upcoming: List<XtEpgEntry>?,
)
