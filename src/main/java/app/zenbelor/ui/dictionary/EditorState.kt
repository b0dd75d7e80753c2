package app.zenbelor.ui.dictionary

/**
 * Private top-level, so visible only within this file.
 */
private data class EditorState(
    val id: Long?,
    val spelling: String,
    val heardAs: String,
)
