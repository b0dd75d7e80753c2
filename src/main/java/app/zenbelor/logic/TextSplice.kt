package app.zenbelor.logic

/**
 * Pure text splicing, so dictated text lands at the cursor rather than at the end of the field.
 */
object TextSplice {
    /**
     * [existing] with [insertion] replacing [selectionStart]..[selectionEnd], one space kept on
     * each side of the insertion that touches existing text.
     *
     * Negative offsets (unknown selection) fall back to an append. A collapsed selection
     * (start == end) is a caret: insert there.
     */
    fun splice(existing: String, selectionStart: Int, selectionEnd: Int, insertion: String): String {
        if (insertion.isEmpty()) return existing
        if (existing.isEmpty()) return insertion
        if (selectionStart < 0 || selectionEnd < 0) return join(existing, insertion) // unknown offsets
        val lo = selectionStart.coerceIn(0, existing.length)
        val hi = selectionEnd.coerceIn(lo, existing.length)
        val head = existing.substring(0, lo)
        return join(head, insertion) + separator(insertion, existing.substring(hi)) + existing.substring(hi)
    }

    private fun join(a: String, b: String): String = a + separator(a, b) + b

    private fun separator(a: String, b: String): String = when {
        a.isEmpty() || b.isEmpty() -> ""
        a.last().isWhitespace() || b.first().isWhitespace() -> ""
        else -> " "
    }
}
