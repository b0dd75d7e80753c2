package app.zenbelor.ui.dictionary

/**
 * Sealed, so a when over these outcomes can be exhaustive.
 */
private sealed interface SuggestOutcome {
    data class Ready(val heardAs: String) : SuggestOutcome

    data object MissingKey : SuggestOutcome

    data object Failed : SuggestOutcome
}
