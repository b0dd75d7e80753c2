/*
 * Moves a delete row's drag state straight to Closed without animating; it suspends, so it must
 * run in a coroutine.
 */
package app.zenbelor.ui.history

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.snapTo

internal suspend fun snapDeleteRowClosed(state: AnchoredDraggableState<DeleteDrag>) {
    state.snapTo(DeleteDrag.Closed)
}
