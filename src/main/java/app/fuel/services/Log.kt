/*
 * Thin wrapper over Android logging: AI messages go to one fixed info tag, and errors go to a
 * caller-given tag with an optional throwable.
 */
package app.fuel.services

object Log {
    private const val AI_TAG = "FuelAI"
    fun ai(msg: String) { android.util.Log.i(AI_TAG, msg) }
    fun error(tag: String, msg: String, t: Throwable? = null) {
        android.util.Log.e(tag, msg, t)
    }
}
