package sh.sar.isodroid.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import org.json.JSONArray

/** Reads assets/downloads.json, a JSON array of objects with the OsDownload fields. */
fun loadOsDownloads(context: Context): List<OsDownload> {
    val array = JSONArray(context.assets.open("downloads.json").bufferedReader().use { it.readText() })
    return (0 until array.length()).map { i ->
        val o = array.getJSONObject(i)
        OsDownload(
            name = o.getString("name"),
            category = o.getString("category"),
            // optString would turn a missing or null value into "" or "null", so check first.
            subcategory = if (o.isNull("subcategory")) null else o.getString("subcategory"),
            description = o.getString("description"),
            icon = if (o.isNull("icon")) null else o.getString("icon"),
            url = o.getString("url")
        )
    }
}

/** Lists official download pages of operating systems, grouped by category and subcategory. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadsScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    // groupBy keeps the order in which categories and subcategories first appear in the file.
    val groups = remember {
        loadOsDownloads(context).groupBy { it.category }.mapValues { (_, list) -> list.groupBy { it.subcategory } }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Downloads") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            groups.forEach { (category, subgroups) ->
                item {
                    Text(
                        category,
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
                subgroups.forEach { (subcategory, entries) ->
                    if (subcategory != null) {
                        item {
                            Text(subcategory, style = MaterialTheme.typography.titleSmall)
                        }
                    }
                    items(entries) { os ->
                        DownloadCard(os) {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(os.url)))
                        }
                    }
                }
            }
        }
    }
}

/** One download entry: OS icon, name and description. */
@Composable
private fun DownloadCard(os: OsDownload, onClick: () -> Unit) {
    val context = LocalContext.current
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (os.icon != null) {
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data("file:///android_asset/osicons/${os.icon}")
                        .decoderFactory(SvgDecoder.Factory())
                        .build(),
                    contentDescription = os.name,
                    modifier = Modifier.size(40.dp),
                    colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary)
                )
                Spacer(Modifier.width(12.dp))
            }
            Column {
                Text(os.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    os.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
