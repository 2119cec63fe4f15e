package app.fuel

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity opens on the seeded Today tab, and the tab bar reaches every screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnSeededTodayAndSwitchesTabs() {
        compose.waitForText("Greek bowl proteico")
        compose.onNodeWithText("Pollo, riso e zucchine", substring = true).assertExists()
        compose.selectTab("Chat")
        compose.waitForText("Sono Fuel", substring = true)
        compose.selectTab("Diario")
        compose.waitForText("Tutto quello che hai mangiato")
        compose.selectTab("Plan")
        compose.waitForText("Media giornaliera")
        compose.selectTab("Spesa")
        compose.waitForText("presi", substring = true)
        compose.selectTab("Profilo")
        compose.waitForText("Salva profilo")
    }
}
