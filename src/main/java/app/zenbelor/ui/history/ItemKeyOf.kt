/*
 * Turns a per-transcript key function into an index lookup against the same items list.
 */
package app.zenbelor.ui.history

import app.zenbelor.data.TranscriptEntity

private class ItemKeyOf(
    private val key: (TranscriptEntity) -> Any,
    private val items: List<TranscriptEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
