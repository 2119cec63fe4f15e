/*
 * Plays haptic feedback through the View last attached; calls made before attach, or after that
 * View is collected, do nothing.
 */
package app.fuel.ui.theme

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import java.lang.ref.WeakReference

/** Wrapper haptic basato su View.performHapticFeedback. */
object Haptics {
    /**
     * The weak reference keeps this singleton from holding a View, and its context, alive.
     */
    private var viewRef: WeakReference<View>? = null

    fun attach(view: View) {
        viewRef = WeakReference(view)
    }

    private fun perform(constant: Int) {
        viewRef?.get()?.performHapticFeedback(constant)
    }

    fun tap() = perform(HapticFeedbackConstants.VIRTUAL_KEY)
    fun soft() = perform(HapticFeedbackConstants.CLOCK_TICK)
    fun medium() = perform(HapticFeedbackConstants.KEYBOARD_TAP)
    fun rigid() = perform(HapticFeedbackConstants.CONTEXT_CLICK)
    /**
     * CONFIRM and REJECT exist only from API 30, so older devices get KEYBOARD_TAP or LONG_PRESS
     * instead.
     */
    fun success() = perform(
        if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM
        else HapticFeedbackConstants.KEYBOARD_TAP
    )
    fun warning() = perform(
        if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT
        else HapticFeedbackConstants.LONG_PRESS
    )
    fun selection() = perform(HapticFeedbackConstants.CLOCK_TICK)
}
