// Stand-in for the feed server, which can't be had here: it serves the home sections from a
// tab-separated catalog file whose lines are locale<TAB>section<TAB>id<TAB>title.
package unnamed

import java.io.File

internal class CatalogFeedApi(catalog: File) : FeedApi {
    private val lines = catalog.readLines().map { it.split('\t') }

    override suspend fun fetch(section: String, locale: String): List<FeedItem> =
        lines
            .filter { it.size == 4 && it[0] == locale && it[1] == section }
            .map { FeedItem(it[2], it[3]) }
}
