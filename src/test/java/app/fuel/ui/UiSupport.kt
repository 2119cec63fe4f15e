package app.fuel.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.fuel.FuelApp
import app.fuel.model.Meal
import app.fuel.store.AppStore
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

/** The app that MainActivity runs in. */
val AndroidComposeTestRule<*, *>.app: FuelApp get() = activity.application as FuelApp
val AndroidComposeTestRule<*, *>.store: AppStore get() = app.store

/** Nodes inside the screen whose column shows [marker] (every tab stays composed, so texts repeat across screens). */
fun onScreen(marker: String): SemanticsMatcher = hasAnyAncestor(hasAnyChild(hasText(marker)))

/**
 * Taps the node as a finger would: scrolls it into view and clear of the tab bar (which floats
 * over the bottom of every screen), then clicks it.
 */
fun AndroidComposeTestRule<*, *>.tap(matcher: SemanticsMatcher) {
    val node = onNode(matcher)
    val id = node.fetchSemanticsNode().id
    val unmerged = onNode(SemanticsMatcher("id $id") { it.id == id }, useUnmergedTree = true)
    var scroller = unmerged.fetchSemanticsNode().parent
    while (scroller != null && !scroller.config.contains(SemanticsProperties.VerticalScrollAxisRange)) scroller = scroller.parent
    if (scroller != null) {
        val n = unmerged.fetchSemanticsNode()
        val top = n.positionInRoot.y
        val bottom = top + n.size.height
        val viewport = scroller.boundsInRoot
        val limit = minOf(viewport.bottom, activity.window.decorView.height - 120 * activity.resources.displayMetrics.density)
        val delta = when {
            bottom > limit -> bottom - limit
            top < viewport.top -> top - viewport.top
            else -> 0f
        }
        if (delta != 0f) {
            val action = scroller.config[SemanticsActions.ScrollBy].action
            runOnUiThread { action?.invoke(0f, delta) }
            waitForIdle()
        }
    }
    node.performClick()
    waitForIdle()
}

fun AndroidComposeTestRule<*, *>.tap(text: String) = tap(hasText(text))

/** Types [text] into the chat composer and sends it. */
fun AndroidComposeTestRule<*, *>.sendChat(text: String) {
    onNode(hasSetTextAction() and hasText("Dì cosa hai mangiato…")).performTextInput(text)
    tap(androidx.compose.ui.test.hasContentDescription("Invia"))
}

/** Meals logged today, as the Today screen counts them. */
fun todayMeals(meals: List<Meal>): List<Meal> {
    val c = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    return meals.filter { !it.isPlanned && it.loggedAt >= c.timeInMillis }
}

/** Runs main-looper work that falls due within [ms] (lifecycle-scope delays). */
fun advanceMainLooper(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
