package app.zenbelor.ui.history

/**
 * The three positions a delete drag can be in, shared by the history screen's rows.
 */
internal enum class DeleteDrag { Closed, Tab, Dismissed }
