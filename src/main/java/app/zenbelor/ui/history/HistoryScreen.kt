/*
 * Shows the transcript history as a scrolling list under a headline card of minutes saved.
 * HistoryScreen collects the transcripts DAO flow and the saved-time totals from the app container
 * as Compose state, and recomposes whenever either emits. Each transcript is wrapped in DeleteRow,
 * whose anchored-drag state decides when to call the delete callback, and is drawn by
 * TranscriptCard. Tapping a card closes any revealed Delete tab, copies the text and reports a
 * message through onMessage.
 */
package app.zenbelor.ui.history

import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.zenbelor.data.TimeSavedTotals
import app.zenbelor.data.TranscriptEntity
import app.zenbelor.container
import app.zenbelor.logic.TimeSaved
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun HistoryScreen(
    onMessage: (String) -> Unit,
    onOpenImpact: () -> Unit,
) {
    val context = LocalContext.current
    val dao = context.container.database.transcripts()
    // The initial empty list means the first frame shows the "No transcripts yet" hint until the
    // DAO's first emission arrives, even when rows exist.
    val transcripts by dao.observe().collectAsState(initial = emptyList())
    val totals by context.container.settings.timeSaved.collectAsState(
        initial = TimeSavedTotals(0, 0L),
    )
    // Deletes are launched in this composition-bound scope, so a delete still running when the
    // screen leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Spacer(Modifier.height(8.dp)) }
        // Headline: minutes saved, tappable to the impact detail.
        item {
            MinutesSavedCard(
                minutes = TimeSaved.minutes(totals.words, totals.speakingMs),
                onClick = onOpenImpact,
            )
        }
        item { Spacer(Modifier.height(8.dp)) }
        if (transcripts.isEmpty()) {
            item {
                Text(
                    "No transcripts yet — open the keyboard in any app and press the mic.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Keying by id ties each row's remembered drag state and measured width to its transcript;
        // without a key that state follows list position, so the row sliding into a deleted row's
        // slot could inherit its Dismissed offset.
        items(transcripts, key = { it.id }) { entry ->
            DeleteRow(onDelete = { scope.launch { dao.delete(entry.id) } }) { close ->
                TranscriptCard(entity = entry) {
                    // The tab is closed before copying so a half-open row returns to rest when its
                    // card is tapped.
                    close()
                    copyToClipboard(context, entry.text)
                    onMessage("Copied to clipboard")
                }
            }
        }
    }
}

/** Headline card with the minutes saved; tapping it runs [onClick]. */
@Composable
private fun MinutesSavedCard(minutes: Double, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "Minutes saved",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(TimeSaved.formatMinutes(minutes), style = MaterialTheme.typography.headlineMedium)
        }
    }
}

// Row swipe: drag the card left to reveal a "Delete" tab at the trailing
// edge, then either drag past the dismiss threshold or tap the tab to delete.
// Anchors are [Closed 0, Tab -tabWidth, Dismissed -rowWidth].
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DeleteRow(onDelete: () -> Unit, content: @Composable (close: () -> Unit) -> Unit) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val rowWidth = remember { mutableFloatStateOf(0f) }
    // The state is created once per row; the lateinit held variable lets confirmValueChange read
    // this same state's offset. With a 1000 px row, Dismissed is accepted only at an offset of
    // -650 px or further.
    val state = remember {
        lateinit var held: AnchoredDraggableState<DeleteDrag>
        held = AnchoredDraggableState(
            initialValue = DeleteDrag.Closed,
            // Past half of the distance to the next anchor settles there.
            // Dismissed (deletion) is only accepted on a full swipe past 65%
            // of the row; otherwise the row settles on the tab.
            positionalThreshold = { distance -> distance * 0.5f },
            velocityThreshold = { 100000f },
            snapAnimationSpec = tween(200),
            decayAnimationSpec = exponentialDecay(),
            confirmValueChange = { value ->
                value != DeleteDrag.Dismissed ||
                    held.offset <= -rowWidth.floatValue * 0.65f
            },
        )
        held
    }
    // Runs again whenever the measured width changes; while the width is still 0 before the first
    // layout, no anchors are set.
    LaunchedEffect(rowWidth.floatValue) {
        val width = rowWidth.floatValue
        if (width <= 0f) return@LaunchedEffect
        // The tab anchor is 88dp, but at most 45% of the row: at 2.75 density 88dp is 242 px,
        // which a 400 px row clamps to 180 px.
        val tabWidth = with(density) { 88.dp.toPx() }.coerceAtMost(width * 0.45f)
        // Passing targetValue keeps the row on the anchor it was at or heading to, so an open tab
        // stays open at its new offset after a width change.
        state.updateAnchors(
            DraggableAnchors {
                DeleteDrag.Closed at 0f
                DeleteDrag.Tab at -tabWidth
                DeleteDrag.Dismissed at -width
            },
            state.targetValue,
        )
    }
    // Keyed on settledValue, so onDelete fires once the snap animation has actually come to rest
    // on Dismissed, not while the drag is still passing over it.
    LaunchedEffect(state.settledValue) {
        if (state.settledValue == DeleteDrag.Dismissed) onDelete()
    }
    // This box's size feeds rowWidth, which triggers the anchor setup above.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { rowWidth.floatValue = it.width.toFloat() },
        contentAlignment = Alignment.TopStart,
    ) {
        // The tab sits behind at the trailing edge; only the part the card
        // slides away from the right edge (|offset|) is visible, and it
        // follows the drag live.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clip(CardDefaults.shape)
                .background(MaterialTheme.colorScheme.error),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Tapping the tab calls onDelete directly, without animating the row to Dismissed
            // first.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(88.dp)
                    .clickable(onClick = onDelete),
                contentAlignment = Alignment.Center,
            ) {
                Text("Delete", color = MaterialTheme.colorScheme.onError)
            }
        }
        // The offset is NaN until anchors exist, so before the first measure the card is drawn at
        // x = 0.
        val currentOffset = state.offset
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(x = if (currentOffset.isNaN()) 0 else currentOffset.roundToInt(), y = 0) }
                .anchoredDraggable(state, Orientation.Horizontal),
            contentAlignment = Alignment.TopStart,
        ) {
            // The content gets a callback that closes the revealed tab.
            content {
                // A closed row starts no animation, so a plain tap on a resting card costs nothing
                // extra.
                if (state.currentValue != DeleteDrag.Closed) {
                    scope.launch { state.animateTo(DeleteDrag.Closed) }
                }
            }
        }
    }
}

/**
 * Draws a transcript's text with its timestamp and red status labels beneath it; "Not cleaned" and
 * "Not inserted" are independent checks, so one, both or neither can show.
 */
@Composable
internal fun TranscriptCard(entity: TranscriptEntity, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(entity.text, style = MaterialTheme.typography.bodyLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Text(
                    formatWhen(entity.createdAt),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (entity.cleanupSkipped) {
                    Text(
                        "Not cleaned",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                if (!entity.inserted) {
                    Text(
                        "Not inserted",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}

/**
 * Converts stored epoch milliseconds using the device's current time zone and a locale-dependent
 * medium style, so the same entry can read differently after changing zone or language.
 */
private fun formatWhen(epochMs: Long): String {
    val zoned = Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault())
    return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).format(zoned)
}
