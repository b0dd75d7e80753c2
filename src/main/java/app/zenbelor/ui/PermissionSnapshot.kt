package app.zenbelor.ui

/** The four things the overlay bubble needs to be usable. */
data class PermissionSnapshot(
    val microphone: Boolean,
    val notifications: Boolean,
    val overlay: Boolean,
    val accessibility: Boolean,
) {
    /**
     * Ready when mic and notifications are granted and there is a way to show the bubble:
     * the overlay permission or the accessibility service.
     */
    val readyForBubble: Boolean = microphone && notifications && (overlay || accessibility)
}
