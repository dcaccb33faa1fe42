package sh.sar.isodroid.ui.screens

/**
 * A single entry in the file browser.
 */
internal data class BrowserItem(
    val name: String,
    val isDirectory: Boolean,
    val fullPath: String,
    val isDeletable: Boolean = false
)
