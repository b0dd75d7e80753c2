package app.zenbelor.model

/** One vocabulary entry. */
data class Term(
    val spelling: String,
    val heardAs: List<String> = emptyList(),
)
