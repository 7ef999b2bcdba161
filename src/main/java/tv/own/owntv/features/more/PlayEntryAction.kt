/*
 * Wraps one history entry and the play callback into an argument-free click action.
 */
package tv.own.owntv.features.more

/** A play click: hand this recently-watched entry back to the play callback. */
internal class PlayEntryAction(
    private val play: (HistoryEntry) -> Unit,
    private val entry: HistoryEntry,
) : () -> Unit {
    override fun invoke() = play(entry)
}
