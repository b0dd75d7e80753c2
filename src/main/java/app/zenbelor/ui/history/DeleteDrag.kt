package app.zenbelor.ui.history

/**
 * The three positions a delete drag can be in. It is private, so only this file can use them.
 */
private enum class DeleteDrag { Closed, Tab, Dismissed }
