/*
 * Returns null for every input and ignores the value it receives.
 */
package app.zenbelor.ui.history

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
