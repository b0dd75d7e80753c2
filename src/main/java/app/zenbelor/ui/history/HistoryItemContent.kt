/*
 * Renders one history row: the transcript at the given index sits inside a delete row whose delete
 * action launches a DAO removal in the shared scope. A tap on the card calls the row's close
 * callback, copies the transcript text and reports "Copied" through onMessage.
 */
package app.zenbelor.ui.history

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.zenbelor.data.TranscriptDao
import app.zenbelor.data.TranscriptEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class HistoryItemContent(
    private val items: List<TranscriptEntity>,
    private val scope: CoroutineScope,
    private val dao: TranscriptDao,
    private val context: Context,
    private val onMessage: (String) -> Unit,
) {
    @Composable
    @Suppress("unused")
    fun LazyItemScope.Content(index: Int) {
        val entity = items[index]
        // The index must be within items. The delete lambda captures this entity rather than the
        // index, so it removes by that entity's id.
        DeleteRow(onDelete = { scope.launch { dao.delete(entity.id) } }) { close ->
            TranscriptCard(
                entity = entity,
                onClick = {
                    close()
                    copyToClipboard(context, entity.text)
                    onMessage("Copied")
                },
            )
        }
    }
}

/** Puts [text] on the clipboard, as a history row's tap does. */
internal fun copyToClipboard(context: Context, text: String) {
    val cm = context.getSystemService(ClipboardManager::class.java)
    // Only the plain text is placed on the clipboard, under this fixed label.
    cm.setPrimaryClip(ClipData.newPlainText("ZenbeLor", text))
}
