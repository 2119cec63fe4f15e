/*
 * Content-type function that ignores its item and always returns null.
 */
package app.fuel.ui.screens

internal object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
