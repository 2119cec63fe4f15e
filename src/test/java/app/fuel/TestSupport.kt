package app.fuel

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick

/** Waits until [text] is on screen (Room, the seed and the services run on their own threads). */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) {
        onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Taps a tab of the tab bar by its label. */
fun AndroidComposeTestRule<*, *>.selectTab(label: String) {
    onNode(hasContentDescription(label) and hasClickAction()).performClick()
    waitForIdle()
}
