/*
 * Runs one load of the requested home sections against a catalog file and prints what the
 * repository ended up publishing. The current time serves as the requestTime, so on a fresh
 * repository every section is accepted.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import java.io.File

/** Loads the requested sections from a catalog file: `<catalog file> <locale> <section>...` */
fun main(args: Array<String>) {
    val repository = FeedRepository(CatalogFeedApi(File(args[0])))
    val locale = args[1]
    runBlocking {
        // load() suspends, so runBlocking waits for every fetch before the repository is read
        // below. Section names after the locale become a set, so duplicates collapse; fewer than
        // two arguments make args[0] or args[1] throw.
        HomeFeedLoader(System.currentTimeMillis(), repository, locale, args.drop(2).toSet()).load()
    }
    println("loadedSections: ${repository.loadedSections}")
    println("cineLocale: ${repository.cineLocale}")
    val lists = with(repository) {
        mapOf(
            "cineItems" to cineItems, "cineHighlights" to cineHighlights, "resumeItems" to resumeItems,
            "forYouItems" to forYouItems, "trendingItems" to trendingItems, "seriesItems" to seriesItems,
            "popularItems" to popularItems, "newestMovies" to newestMovies, "newestSeries" to newestSeries,
            "categories" to categories, "categoryGroups" to categoryGroups, "categoryItems" to categoryItems,
            "categoryRows" to categoryRows, "categoryGrid" to categoryGrid, "specialsRow" to specialsRow,
            "specialsGrid" to specialsGrid, "specialsList" to specialsList, "specialsItems" to specialsItems,
            "specialsGroup" to specialsGroup, "specials" to specials,
        )
    }
    for ((name, list) in lists) {
        // Empty lists are skipped, so a section that was not requested, or returned no items,
        // prints nothing here.
        if (list.value.isNotEmpty()) println("$name: ${list.value.joinToString { it.title }}")
    }
}
