/*
 * One downloadable OS entry; subcategory and icon may be null.
 */
package sh.sar.isodroid.ui.screens

data class OsDownload(
    val name: String,
    val category: String,
    val subcategory: String?,
    val description: String,
    val icon: String?,
    val url: String
)
