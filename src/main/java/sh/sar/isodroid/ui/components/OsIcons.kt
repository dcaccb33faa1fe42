package sh.sar.isodroid.ui.components

import android.content.Context

/**
 * Returns the name of the SVG under assets/osicons whose base name occurs in the lowercased file
 * name ("ubuntu-24.04-desktop-amd64.iso" -> "ubuntu.svg"), preferring the longest match, or null.
 */
fun Context.findOsIcon(fileName: String): String? {
    val lower = fileName.lowercase()
    return assets.list("osicons").orEmpty()
        .filter { it.endsWith(".svg") && lower.contains(it.removeSuffix(".svg")) }
        .maxByOrNull { it.length }
}
