package app.zenbelor.a11y

/**
 * Decides whether the service `packageName/className` appears in the list of
 * enabled services held in `Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES`.
 *
 * Entries may use the short form `pkg/.Service` (leading dot) or the full form
 * `pkg/pkg.Service`; both are matched. Returns `false` for a null or blank raw
 * setting, for an empty package or class name, and when no entry matches.
 */
object AccessibilityEnabled {

    /**
     * @param rawSetting the raw `ENABLED_ACCESSIBILITY_SERVICES` value, or null.
     * @param packageName this app's package name.
     * @param className the fully qualified service class name.
     */
    fun listed(rawSetting: String?, packageName: String, className: String): Boolean {
        if (rawSetting.isNullOrBlank() || packageName.isEmpty() || className.isEmpty()) return false
        val entries = rawSetting.split(':')
        if (entries.isEmpty()) return false
        return entries.any { entry ->
            val parts = unflatten(entry.trim()) ?: return@any false
            parts.first == packageName && parts.second == className
        }
    }

    // Splits a stored entry at its first '/' and expands a leading '.' in the
    // class part, returning (packageName, className). Covers both the simple
    // (leading-dot) and full canonical forms.
    private fun unflatten(entry: String): Pair<String, String>? {
        val slash = entry.indexOf('/')
        if (slash <= 0 || slash + 1 >= entry.length) return null
        val pkg = entry.substring(0, slash)
        val rawClass = entry.substring(slash + 1)
        val cls = if (rawClass.startsWith('.')) pkg + rawClass else rawClass
        if (cls.isEmpty()) return null
        return pkg to cls
    }
}
