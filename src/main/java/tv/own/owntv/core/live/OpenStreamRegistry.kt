package tv.own.owntv.core.live

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The streams open at once, per source, against the source's connection limit. */
class OpenStreamRegistry {
    /** When a stream was last refused for the source's connection limit (0 = never). */
    val budgetRefusedAt: StateFlow<Long> = MutableStateFlow(0L)
}
