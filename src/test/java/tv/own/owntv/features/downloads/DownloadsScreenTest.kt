/*
 * Drives the Downloads screen in Compose over the app's own database and download manager. A
 * profile is made active, and a source, a movie and a completed download record for that movie are
 * written. A file is placed at the path the download manager gives for that record. The test then
 * waits for the list and plays the entry through the shared player, checking that the file's URI
 * reaches it. Finally it deletes the entry and checks that both the row and the file are gone.
 */
package tv.own.owntv.features.downloads

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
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
import org.robolectric.annotation.Config
import tv.own.owntv.R
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.download.DownloadManager
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.ui.ComposeActivityRule

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp")
class DownloadsScreenTest {
    /**
     * This rule is not registered on its own: the chain below wraps it, so ComposeActivityRule
     * runs outside it and is set up first.
     */
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val koin = GlobalContext.get()
    private val db = koin.get<OwnTVDatabase>()

    /**
     * Runs a suspend database call on the IO dispatcher and blocks the test thread until it
     * returns.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    /**
     * Finds the clickable node whose text contains the given string and fires its click action
     * through semantics, with no focus or touch needed.
     */
    private fun click(text: String) =
        compose.onNode(hasClickAction() and hasText(text, substring = true)).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Settles compose before each check and gives up after 10 seconds, so assertions wait for
     * database changes to reach the screen.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun downloadsListsAFinishedRecordPlaysItFromItsFileAndDeletesIt() {
        val profile = io { db.profileDao().insert(ProfileEntity(name = "Ann")) }
        // The record written below belongs to this profile, which is made active before the screen
        // is composed.
        runBlocking { koin.get<SettingsRepository>().setActiveProfileId(profile) }
        val download = io {
            val source = db.sourceDao().insert(SourceEntity(name = "Demo", url = "http://provider.invalid", type = SourceType.M3U, createdAt = 0))
            db.catalogDao().insertMovies(listOf(MovieEntity(id = 7, sourceId = source, name = "The Long Road")))
            // The record is COMPLETED with 4 of 4 bytes, matching the four characters written to
            // the file below.
            val id = db.downloadDao().upsert(DownloadEntity(profileId = profile, mediaType = MediaType.MOVIE, itemId = 7,
                status = DownloadStatus.COMPLETED, bytesDownloaded = 4, totalBytes = 4))
            db.downloadDao().getById(id)!!
        }
        // The path comes from the download manager for this exact record, so the screen's play and
        // delete actions find the same file. The mkdirs call creates missing folders so that
        // writeText doesn't fail.
        val file = koin.get<DownloadManager>().fileFor(download).apply { parentFile!!.mkdirs(); writeText("film") }
        compose.setContent { DownloadsScreen() }
        until { shown("The Long Road") && shown(context.getString(R.string.downloads_completed)) }
        // The first click on the title brings up the action labelled downloads_play.
        click("The Long Road")
        click(context.getString(R.string.downloads_play))
        val playing = koin.get<OwnTVPlayer>().current.value!!
        // The player gets the local file's URI rather than a stream URL, together with the movie's
        // catalogue id 7.
        assertEquals(file.toURI().toString(), playing.url)
        assertEquals(7L, playing.itemId)
        click("The Long Road")
        click(context.getString(R.string.downloads_delete))
        // The empty-list text appears once the only record is gone; the row and the file are then
        // checked separately.
        until { shown(context.getString(R.string.downloads_empty)) }
        assertEquals(null, io { db.downloadDao().getById(download.id) })
        assertFalse(file.exists())
    }
}
