/*
 * Compose test of SearchScreen over a catalogue that SourceImporter fetches from a ProviderStub
 * server as an XTREAM source for a new active profile. The SearchViewModel comes from
 * koinViewModel and is captured in vm, so the test can set a query directly as well as by typing.
 * type opens the search field through its surface and replaces the whole text. Each pick callback
 * appends to picked, and the test checks that list, the hint text and the nothing-found message.
 */
package tv.own.owntv.features.search

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.androidx.compose.koinViewModel
import org.koin.core.context.GlobalContext
import tv.own.owntv.R
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.stubs.ProviderStub
import tv.own.owntv.ui.ComposeActivityRule

@RunWith(AndroidJUnit4::class)
class SearchScreenTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val provider = ProviderStub.start(Paths.get("../stubs/provider/provider.tsv"), 0)
    private val koin = GlobalContext.get()
    private val db = koin.get<OwnTVDatabase>()
    /**
     * Records every open callback as "kind name", in the order the picks happen.
     */
    private val picked = mutableListOf<String>()
    /**
     * Assigned inside setContent, so reading it before composition throws.
     */
    private lateinit var vm: SearchViewModel

    @After
    fun stop() {
        provider.stop()
        db.close()
    }

    /**
     * Formats a string resource with arguments, as the nothing-found message needs the query.
     */
    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        condition()
    }

    /**
     * Exact text match, unlike a substring search, so a result row counts only when its whole text
     * is the name.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The Search screen over the provider stand-in's catalogue, imported for the active profile. */
    private fun searchScreen() {
        // The empty executor drops every Runnable it gets, so WorkManager jobs never run in this
        // test. runCatching ignores the error when WorkManager is already initialised.
        runCatching { WorkManager.initialize(context, Configuration.Builder().setExecutor {}.build()) }
        runBlocking {
            withContext(Dispatchers.IO) {
                val profile = db.profileDao().insert(ProfileEntity(name = "Al"))
                val source = SourceEntity(
                    name = "Demo", url = provider.baseUrl(), type = SourceType.XTREAM, createdAt = 0,
                    username = "demo", password = "demo-pass",
                )
                // The !! fails the test if the import returns null.
                koin.get<SourceImporter>().import(profile, source)!!
                koin.get<SettingsRepository>().setActiveProfileId(profile)
            }
        }
        compose.setContent {
            // Captured during composition so the test can call setQuery on the same instance the
            // screen uses.
            vm = koinViewModel()
            SearchScreen(
                onOpenChannel = { picked += "channel ${it.name}" },
                onOpenMovie = { picked += "film ${it.name}" },
                onOpenSeries = { picked += "series ${it.name}" },
                vm = vm,
            )
        }
    }

    private fun type(query: String) {
        // At rest the editor is disabled: the field's surface (the editor's parent) opens it.
        compose.onNode(hasClickAction() and hasAnyDescendant(hasImeAction(ImeAction.Search))).performSemanticsAction(SemanticsActions.OnClick)
        // Replacement sets the field's whole content, so an empty query clears it; onNode fails
        // unless exactly one node has a set-text action.
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
    }

    @Test
    fun partOfANameFindsChannelsFilmsAndSeriesAndAPickOpensIt() {
        searchScreen()
        // rep and then ROAD find World Report and The Long Road, so the test expects partial,
        // case-insensitive matches.
        type("rep")
        until { shown("World Report") }
        compose.onNodeWithText("World Report").performSemanticsAction(SemanticsActions.OnClick)
        type("ROAD")
        until { shown("The Long Road") }
        compose.onNodeWithText("The Long Road").performSemanticsAction(SemanticsActions.OnClick)
        // Home's trending search sets the query through the shell's view model.
        compose.runOnIdle { vm.setQuery("alle") }
        until { shown("The Valley") }
        // A query set through the view model also shows in the field.
        assertEquals(true, shown("alle"))
        compose.onNodeWithText("The Valley").performSemanticsAction(SemanticsActions.OnClick)
        // Channel, film and series picks reach their own callbacks, in the order they were
        // clicked.
        assertEquals(listOf("channel World Report", "film The Long Road", "series The Valley"), picked)

        type("")
        until { shown(text(R.string.search_hint)) }
        // An empty query shows the hint and drops the earlier results.
        assertEquals(false, shown("The Valley"))
        type("zzz")
        // A query that matches nothing shows the message formatted with that query.
        until { shown(text(R.string.search_nothing_found, "zzz")) }
    }
}
