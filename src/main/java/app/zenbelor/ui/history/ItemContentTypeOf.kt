/*
 * Adapts a per-transcript content-type function into the index-based lookup a lazy list asks for.
 */
package app.zenbelor.ui.history

import app.zenbelor.data.TranscriptEntity

private class ItemContentTypeOf(
    private val contentType: (TranscriptEntity) -> Any,
    private val items: List<TranscriptEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
