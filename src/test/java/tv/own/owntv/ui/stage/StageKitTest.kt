/*
 * Compose tests of the Stage components: StageButton is clicked through its text, StageSearchField
 * reports entering and leaving editing, and StageConfirm calls its confirm and cancel callbacks.
 */
package tv.own.owntv.ui.stage

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import tv.own.owntv.ui.ComposeActivityRule

@RunWith(AndroidJUnit4::class)
class StageKitTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    @Test
    fun buttonShowsItsTextAndClicks() {
        var clicks = 0
        compose.setContent { StageButton("Clear search", onClick = { clicks++ }, primary = false) }
        compose.onNodeWithText("Clear search").performClick()
        compose.runOnIdle { assertEquals(1, clicks) }
    }

    @Test
    fun searchFieldOpensForTypingAndBackClosesIt() {
        val editing = mutableListOf<Boolean>()
        compose.setContent {
            var query by remember { mutableStateOf("") }
            StageSearchField(query, { query = it }, "Search", onEditingChange = { editing += it })
        }
        // Clicking the placeholder opens the field for typing, reported as true. hasSetTextAction
        // then finds the editable node that takes the text.
        compose.onNodeWithText("Search").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("news")
        compose.onNodeWithText("news").assertExists()
        // Back pressed in the editor closes it. The list must be exactly true then false, so each
        // change is reported once.
        compose.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Back) }
        compose.runOnIdle { assertEquals(listOf(true, false), editing) }
    }

    @Test
    fun confirmAnswersConfirmOrCancel() {
        val answers = mutableListOf<String>()
        compose.setContent {
            // No cancel label is passed, so the "Cancel" text clicked below comes from
            // StageConfirm itself.
            StageConfirm("Delete?", "It cannot be undone.", "Delete", { answers += "yes" }, { answers += "no" }, destructive = true)
        }
        compose.onNodeWithText("Delete").performClick()
        // The dialog is composed unconditionally, so it is still shown after confirming and Cancel
        // can be clicked on it.
        compose.onNodeWithText("Cancel").performClick()
        compose.runOnIdle { assertEquals(listOf("yes", "no"), answers) }
    }
}
