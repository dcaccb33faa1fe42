/*
 * Draws one row of a directory browser list: it reads the item at the given index, picks an icon,
 * and shows the item's name beside it. The icon is a folder for directories, an SVG from the app's
 * assets with a small type badge when an OS icon is found for a file, and otherwise a plain disc
 * or file icon. A long press builds a DeleteItemClick that is handed showDeleteDialog, and a tap
 * builds an OpenDirectoryClick bound to currentPath. Both states belong to the caller, so clicks
 * change the screen's state rather than the row's.
 */
package sh.sar.isodroid.ui.screens

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import sh.sar.isodroid.ui.components.findOsIcon

/**
 * Supplies the per-row content lambda for a lazy list; index is the row index and must lie within
 * items.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class DirectoryBrowserItemContent(
    private val items: List<BrowserItem>,
    private val context: Context,
    private val hapticFeedback: HapticFeedback,
    private val initialPath: String,
    private val showDeleteDialog: MutableState<String?>,
    private val currentPath: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Indexing throws IndexOutOfBoundsException when index falls outside items.
        val item: BrowserItem = items[index]
        // Lowercasing first means "Debian.ISO" and "debian.iso" both give true.
        val isIsoFile: Boolean = item.name.lowercase().endsWith(".iso")

        // Only files are looked up, so directories never show an OS icon, and a null result falls
        // through to the generic file or ISO icon below.
        val osIconName: String? =
            if (!item.isDirectory) {
                context.findOsIcon(item.name)
            } else {
                null
            }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onLongClick =
                            remember(item, hapticFeedback, initialPath, context) {
                                DeleteItemClick(
                                    item,
                                    hapticFeedback,
                                    initialPath,
                                    context,
                                    showDeleteDialog,
                                )
                            },
                        onClick =
                            remember(item) {
                                // This handler is keyed on the item alone, so the currentPath
                                // captured first stays in use.
                                OpenDirectoryClick(
                                    item,
                                    currentPath,
                                )
                            },
                    ).padding(
                        horizontal = 4.dp,
                        vertical = 8.dp,
                    ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 32dp box gives every icon kind the same slot, which keeps names aligned
            // and gives the badge a corner to attach to.
            Box(
                modifier = Modifier.size(32.dp),
            ) {
                if (item.isDirectory) {
                    Icon(
                        modifier = Modifier.fillMaxSize(),
                        imageVector = Icons.Default.Folder,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else if (osIconName != null) {
                    // The icon file is loaded from the app's assets through Coil with SvgDecoder
                    // and tinted with the primary colour, so the SVG's own colours are overridden.
                    AsyncImage(
                        model =
                            ImageRequest
                                .Builder(context)
                                .data("file:///android_asset/osicons/$osIconName")
                                .decoderFactory(SvgDecoder.Factory())
                                .build(),
                        contentDescription = item.name,
                        modifier = Modifier.fillMaxSize(),
                        colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary),
                    )
                    // The badge is drawn after the image, so it sits on top. It is aligned to the
                    // bottom-end corner and offset 2dp so it pokes slightly past the 32dp box. It
                    // shows a disc for ISO files and a file icon otherwise.
                    Icon(
                        modifier =
                            Modifier
                                .size(14.dp)
                                .align(Alignment.BottomEnd)
                                .offset(2.dp, 2.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primary)
                                .padding(2.dp),
                        imageVector = if (isIsoFile) Icons.Default.Album else Icons.AutoMirrored.Filled.InsertDriveFile,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onPrimary,
                    )
                } else {
                    // Fallback for files without an OS icon, using the same ISO test as the badge.
                    Icon(
                        modifier = Modifier.fillMaxSize(),
                        imageVector =
                            if (isIsoFile) {
                                Icons.Default.Album
                            } else {
                                Icons.AutoMirrored.Filled.InsertDriveFile
                            },
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the name all width left after the icon and spacer. Long names wrap
            // to at most three lines and are then cut with an ellipsis. Directories use the
            // stronger onSurface colour so they stand out from files.
            Text(
                modifier = Modifier.weight(1f),
                text = item.name,
                style = MaterialTheme.typography.bodyMedium,
                color = if (item.isDirectory) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
