/*
 * Robolectric Compose tests of MoreScreen on a 960x540 dp screen, fed by writing rows and settings
 * straight into the Koin-provided Room database and SettingsRepository. The first test seeds a
 * profile, a source, a channel, a film, two favourites, one history row and a progress row. It
 * then clicks through the screen, and each callback MoreScreen fires adds a label to the shared
 * played list, whose final order is asserted. The second test makes the Koin player fail on a
 * ProviderStub URL and waits for playback_errors.log to appear. It then checks that the error log
 * entry counts, lists and clears that failure.
 */
package tv.own.owntv.features.more

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Paths
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.own.owntv.R
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlayItem
import tv.own.owntv.stubs.ProviderStub
import tv.own.owntv.ui.ComposeActivityRule

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp")
class MoreScreenTest {
    /**
     * Not a rule by itself: JUnit only applies it through the chain below.
     */
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val koin = GlobalContext.get()
    private val settings = koin.get<SettingsRepository>()
    private val db = koin.get<OwnTVDatabase>()
    /**
     * Every MoreScreen callback appends a label here, so one assertion checks both which callbacks
     * fired and their order.
     */
    private val played = mutableListOf<String>()

    /**
     * Runs a suspend block on Dispatchers.IO and blocks the test thread until it returns, so
     * database work leaves the main looper yet finishes before the next step.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    private fun text(id: Int) = context.getString(id)

    /**
     * Each label is built from the callback's arguments: onPlayMovie with id 7 and position 60000
     * records "movie 7 at 60000".
     */
    private fun showMore() = compose.setContent {
        MoreScreen(
            profileName = "Ann", playlistLabel = "Demo", avatarId = 0, avatarPath = "",
            onSwitchProfile = { played += "switch" }, onPickAvatar = { played += "avatar" }, onOpenSettings = { _, _ -> },
            onPlayChannel = { played += "channel $it" }, onPlayMovie = { id, at -> played += "movie $id at $at" },
            onPlayEpisode = { s, e, at -> played += "episode $s/$e at $at" }, onOpenSeries = {}, onChildFocused = {},
        )
    }

    /**
     * Folds every given text into one matcher that also needs a click action; the first text is
     * matched twice, which changes nothing. onNode fails unless exactly one node matches, and an
     * empty call throws on texts[0].
     */
    private fun click(vararg texts: String) =
        compose.onNode(hasClickAction() and texts.fold(hasText(texts[0])) { m, t -> m and hasText(t) })
            .performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Waits up to 10 seconds and settles Compose before each check, so the condition always sees
     * the latest composition.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Substring matching lets a value such as 403 count when it sits inside a longer line.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun moreCountsTheFavouritesListsTheHistoryAndPlaysAnEntryFromWhereItStopped() {
        val profile = io { db.profileDao().insert(ProfileEntity(name = "Ann")) }
        // The active profile is set before composing, so the screen reads this profile's
        // favourites and history.
        runBlocking { settings.setActiveProfileId(profile) }
        io {
            val source = db.sourceDao().insert(SourceEntity(name = "Demo", url = "http://provider.invalid", type = SourceType.M3U, createdAt = 0))
            val channel = db.catalogDao().insertChannels(listOf(ChannelEntity(sourceId = source, name = "News One"))).single()
            db.catalogDao().insertMovies(listOf(MovieEntity(id = 7, sourceId = source, name = "The Long Road")))
            db.favoriteDao().add(FavoriteEntity(profile, MediaType.LIVE, channel, 1))
            db.favoriteDao().add(FavoriteEntity(profile, MediaType.MOVIE, 7, 2))
            db.historyDao().record(WatchHistoryEntity(profile, MediaType.MOVIE, 7, watchedAt = 1_000))
            // A progress row of 60000 ms out of 120000 ms for film 7; that position is what the
            // history entry later passes to onPlayMovie.
            db.openHelper.writableDatabase.execSQL(
                "INSERT INTO playback_progress (profileId, mediaType, itemId, positionMs, durationMs) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(profile, "MOVIE", 7, 60_000, 120_000),
            )
        }
        showMore()
        // The node labelled A fires onPickAvatar, the first label in the final assertion.
        click("A")
        click(text(R.string.profile_switch))
        // The favourites entry must show the count 2 (the channel plus the film added above) once
        // the data has loaded.
        until { compose.onAllNodes(hasClickAction() and hasText(text(R.string.content_category_favorites)) and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        click(text(R.string.content_category_history))
        until { shown("The Long Road") }
        click("The Long Road")
        // runOnIdle lets pending recompositions and callbacks finish before the list is compared.
        compose.runOnIdle { assertEquals(listOf("avatar", "switch", "movie 7 at 60000"), played) }
    }

    @Test
    fun theErrorLogListsAFailedStreamAndClears() {
        // The provider stand-in refuses a wrong password with 403; the app's player logs the failed stream.
        val stub = ProviderStub.start(Paths.get("../stubs/provider/provider.tsv"), 0)
        val player = koin.get<OwnTVPlayer>()
        // The test treats the appearance of this file as the sign that the player has logged the
        // failure.
        val log = File(context.filesDir, "playback_errors.log")
        player.play(PlayItem("${stub.baseUrl()}/movie/demo/wrong-pass/201.mp4", MediaType.MOVIE, 201, "The Long Road"))
        val end = System.currentTimeMillis() + 20_000
        // Advances the Robolectric main looper in 20 ms steps for up to 20 seconds, so player work
        // posted to it runs. The loop asserts nothing; if no log appears, the wait below for the
        // count 1 fails.
        while (!log.exists() && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        player.stop()
        stub.stop()
        showMore()
        // After one failed stream, the error log entry must show the count 1.
        until { compose.onAllNodes(hasClickAction() and hasText(text(R.string.settings_playback_error_log)) and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
        click(text(R.string.settings_playback_error_log))
        until { shown("The Long Road") && shown("403") }
        click(text(R.string.more_clear))
        // Clearing removes the entry from the list and shows the empty-list text; the next lines
        // check that the file is gone and the count is back to 0.
        until { !shown("The Long Road") && shown(text(R.string.more_error_log_empty)) }
        assertFalse(log.exists())
        until { compose.onAllNodes(hasClickAction() and hasText(text(R.string.settings_playback_error_log)) and hasText("0")).fetchSemanticsNodes().isNotEmpty() }
    }
}
