/*
 * Composes the Sports hub and sports settings screens against a scores stub server, taking
 * settings, playback and the database from Koin. Tests either set sports settings through the
 * settings screen or write them directly with follow, then compose the hub and wait for its
 * content. Opening a match goes from showHub's callback into SportsPlayback. Two tests also import
 * a provider stub source, so a match can map to a channel or get a reminder. After each test the
 * scores server is stopped and the database closed.
 */
package tv.own.owntv.features.sports

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.androidx.compose.koinViewModel
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config
import tv.own.owntv.R
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.core.sports.FollowedTeam
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.SportsRepository
import tv.own.owntv.core.sports.model.Sport
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.stubs.ProviderStub
import tv.own.owntv.stubs.ScoresStub
import tv.own.owntv.ui.ComposeActivityRule
import tv.own.owntv.ui.theme.mpx

/** The Sports hub and the sports settings as the app composes them, over the scores and provider stand-ins. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SportsHubScreenTest {
    /**
     * Not annotated as a rule: it runs inside rules, where ComposeActivityRule wraps it as the
     * outer rule.
     */
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Each test instance gets a new scores server;
     * anUnreachableScoresServiceShowsTheUnreachableNote stops it before composing.
     */
    private val scores = ScoresStub.start(Paths.get("../stubs/scores/scores.tsv"), 0)
    private val koin = GlobalContext.get()
    private val settings = koin.get<SettingsRepository>()
    private val playback = koin.get<SportsPlayback>()
    /**
     * The league key stored when Premier League is picked on the settings screen, as the first
     * test checks.
     */
    private val premierLeague = "soccer/eng.1"

    @After
    fun stop() {
        scores.stop()
        koin.get<OwnTVDatabase>().close()
    }

    private fun text(id: Int) = context.getString(id)

    private fun SemanticsNodeInteraction.press() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * True once at least one node shows exactly this text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        condition()
    }

    private fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    /**
     * Writes the scores URL before the config; by default only the Premier League is followed.
     */
    private fun follow(config: SportsConfig = SportsConfig(leagues = listOf(premierLeague))) = io {
        settings.setSportsScoresUrl(scores.baseUrl())
        settings.setSportsConfig(config)
    }

    /** The hub; opening a match starts it on its channels, as the shell's switch to a match does. */
    private fun showHub() = compose.setContent {
        val scope = rememberCoroutineScope()
        SportsHubScreen(
            vm = koinViewModel(),
            onOpenMatch = { m -> scope.launch { playback.start(m, playback.channelsFor(m)) } },
            onPlayChannel = { _, _ -> },
            onChildFocused = {},
            onEntryHook = null,
            contentStart = 60.mpx,
        )
    }

    @Test
    fun followingALeagueShowsItsLiveAndUpcomingMatchesWithScores() {
        io { settings.setSportsScoresUrl(scores.baseUrl()) }
        // One composition switches from settings to hub through this state, so the hub loads the
        // league just chosen in settings.
        var hub by mutableStateOf(false)
        compose.setContent {
            if (hub) {
                SportsHubScreen(koinViewModel(), {}, { _, _ -> }, {}, null, 60.mpx)
            } else {
                SportsSettingsScreen(onBack = {})
            }
        }
        // Picking the league on the settings screen must store exactly the Premier League key
        // before the hub is shown.
        compose.onNodeWithText(text(R.string.sports_settings_leagues)).press()
        compose.onNodeWithText("Premier League").press()
        until { settings.sportsConfig.value.leagues == listOf(premierLeague) }
        hub = true
        until { shown(text(R.string.sports_live_now)) }
        // Liverpool lead Manchester United 1–0 half an hour in; Arsenal v Chelsea starts in two hours.
        compose.onNodeWithText("Liverpool").assertExists()
        compose.onNodeWithText("Man United").assertExists()
        compose.onNodeWithText("1 – 0").assertExists()
        compose.onNodeWithText(text(R.string.sports_starting_soon)).assertExists()
        compose.onNodeWithText("Arsenal").assertExists()
        compose.onNodeWithText("Chelsea").assertExists()
    }

    @Test
    fun aTeamSearchOfTwoLettersFindsTeamsAndOneLetterNone() {
        follow()
        compose.setContent { SportsSettingsScreen(onBack = {}) }
        compose.onNodeWithText(text(R.string.sports_settings_teams)).press()
        val field = compose.onNode(hasSetTextAction())
        // Two letters list Arsenal, one letter clears the results, and three letters list it
        // again; clicking it must leave Arsenal as the only followed team.
        field.performTextReplacement("ar")
        until { shown("Arsenal") }
        field.performTextReplacement("a")
        until { !shown("Arsenal") }
        field.performTextReplacement("ars")
        until { shown("Arsenal") }
        compose.onNodeWithText("Arsenal").press()
        until { settings.sportsConfig.value.teams.map { it.name } == listOf("Arsenal") }
    }

    @Test
    fun aGoalInTheFeedRaisesAGoalAlertForAFollowedTeam() = runBlocking {
        follow(SportsConfig(leagues = listOf(premierLeague), teams = listOf(FollowedTeam(Sport.SOCCER, "360", "Manchester United"))))
        showHub()
        until { shown("1 – 0") }
        // Started undispatched, the collector already waits on goals before the feed advances, so
        // the goal is not missed. filterNotNull skips null values, and withTimeout fails the test
        // after 20 seconds.
        val alert = async(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) { withTimeout(20_000) { playback.goals().filterNotNull().first() } }
        // Manchester United score in the 40th minute.
        scores.advance(15)
        // The refresh is called directly so the advanced feed is read at once; the alert must name
        // the followed team and the hub must then show 1 – 1.
        io { koin.get<SportsRepository>().refresh() }
        assertEquals("Manchester United", alert.await().scorer)
        until { shown("1 – 1") }
    }

    @Test
    fun aMatchMapsToTheImportedChannelWhoseProgrammeNamesItAndPlaysIt() {
        val provider = ProviderStub.start(Paths.get("../stubs/provider/provider.tsv"), 0)
        try {
            runCatching { WorkManager.initialize(context, Configuration.Builder().build()) }
            // The provider is imported into profile 1; the World Report row gives the id and
            // stream URL that the match must play.
            val sourceId = io {
                koin.get<SourceImporter>().import(1, SourceEntity(name = "Demo", url = provider.baseUrl(), type = SourceType.XTREAM, createdAt = 0, username = "demo", password = "demo-pass"))!!
            }
            val channel = io { koin.get<OwnTVDatabase>().catalogDao().channels(sourceId) }.single { it.name == "World Report" }
            follow()
            showHub()
            until { shown("Arsenal") }
            // The click goes through showHub's onOpenMatch; the player must then play World
            // Report's stream, and the session must offer that channel alone.
            compose.onAllNodesWithText("Arsenal").onFirst().press()
            until { koin.get<OwnTVPlayer>().current.value?.itemId == channel.id }
            assertEquals(channel.streamUrl, koin.get<OwnTVPlayer>().current.value!!.url)
            assertEquals(listOf(channel.id), playback.session.value!!.options.map { it.channel.id })
        } finally {
            provider.stop()
        }
    }

    @Test
    fun aReminderIsSet() {
        val provider = ProviderStub.start(Paths.get("../stubs/provider/provider.tsv"), 0)
        try {
            runCatching { WorkManager.initialize(context, Configuration.Builder().build()) }
            io { koin.get<SourceImporter>().import(1, SourceEntity(name = "Demo", url = provider.baseUrl(), type = SourceType.XTREAM, createdAt = 0, username = "demo", password = "demo-pass")) }
            follow()
            showHub()
            until { shown("Arsenal") }
            // A long click opens the match's actions, including Remind me; the stored reminder
            // must be the only one and carry the match title.
            compose.onAllNodesWithText("Arsenal").onFirst().performSemanticsAction(SemanticsActions.OnLongClick)
            until { shown(text(R.string.content_remind_me)) }
            compose.onNodeWithText(text(R.string.content_remind_me)).press()
            until { shown(text(R.string.sports_reminder_set)) }
            // first() takes the first list the observed query emits.
            val reminder = io { koin.get<OwnTVDatabase>().reminderDao().observeAll().first() }.single()
            assertEquals("Arsenal v Chelsea", reminder.title)
        } finally {
            provider.stop()
        }
    }

    @Test
    fun anUnreachableScoresServiceShowsTheUnreachableNote() {
        follow()
        // The server is stopped before the hub composes, so the hub cannot reach it and must show
        // the unreachable note.
        scores.stop()
        showHub()
        until { shown(text(R.string.sports_empty_unreachable)) }
    }
}
