package tv.own.owntv.core.sync

import androidx.annotation.StringRes
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.SourceEntity

/** Where a running import is: its [step] and how many items of it are done, out of [total] when known. */
data class ImportStage(val step: Step, val done: Int = 0, val total: Int? = null) {
    enum class Step(@StringRes val title: Int) {
        CONNECTING(R.string.import_stage_connecting),
        LIVE(R.string.import_stage_live),
        MOVIES(R.string.import_stage_movies),
        SERIES(R.string.import_stage_series),
        EPISODES(R.string.import_stage_episodes),
        GUIDE(R.string.import_stage_guide),
        SAVING(R.string.import_stage_saving),
    }
}

/** What the progress row shows for a stage: a title and, once items are counted, "done / total" or "done". */
data class ImportProgressDisplay(@StringRes val title: Int, val done: Int, val total: Int?)

fun importProgressDisplay(stage: ImportStage): ImportProgressDisplay =
    ImportProgressDisplay(stage.step.title, stage.done, stage.total)

/** Whether a content type is imported with the source or left out. */
enum class SyncScopeChoice { ALL, NONE }

/** The content types a catalogue sync reads. */
data class SyncContentTypes(val live: Boolean = true, val vod: Boolean = true, val series: Boolean = true) {
    companion object {
        fun enabledOf(source: SourceEntity) = SyncContentTypes(source.syncLive, source.syncVod, source.syncSeries)
    }
}
