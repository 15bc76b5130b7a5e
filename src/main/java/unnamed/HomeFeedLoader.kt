/*
 * Loads the home feed by starting one repository fetch per requested section key, all inside a
 * single coroutine scope, and then writing the results into the repository's state. Control runs
 * from load into loadSections. Every needed fetch starts before any result is awaited, so the
 * fetches overlap. Results are then published group by group in a fixed order: cine, resume and
 * for_you, the media rows, categories, then specials. Each group is written only when
 * repository.isCurrentRequest accepts this locale, section and requestTime, and 40 ms pauses
 * separate the groups.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * requestTime is passed to isCurrentRequest to decide whether results may be written, and
 * requestedSections holds the keys that choose which fetches start.
 */
internal class HomeFeedLoader(
    private val requestTime: Long,
    private val repository: FeedRepository,
    private val locale: String,
    private val requestedSections: Set<String>,
) {
    /**
     * coroutineScope returns only after every async child has finished. If any fetch throws, its
     * siblings are cancelled and the exception is rethrown from load.
     */
    suspend fun load() {
        coroutineScope {
            loadSections()
        }
    }

    /**
     * Declared as a CoroutineScope extension so that each async call below becomes a child of the
     * scope opened in load.
     */
    private suspend fun CoroutineScope.loadSections() {
        // Decides only whether the first 40 ms pause happens. For example, the set {"for_you"}
        // makes this true.
        val requestsResumeSection = requestedSections.contains("resume") || requestedSections.contains("for_you")
        // Includes "cine" even though cine is published before the first pause, so a request for
        // only {"cine"} still triggers the second pause.
        val requestsMediaSection = requestedSections.contains("cine") ||
            requestedSections.contains("newest_movies") ||
            requestedSections.contains("newest_series") ||
            requestedSections.contains("trending") ||
            requestedSections.contains("popular") ||
            requestedSections.contains("series")
        // "categories" starts five fetches and "specials" starts six. Each fetch is gated
        // separately by these flags.
        val shouldLoadCategories = requestedSections.contains("categories")
        val shouldLoadSpecials = requestedSections.contains("specials")

        // All deferreds are created here, before the first await, so the fetches run concurrently.
        // A section that was not requested gets null instead of a job.
        val trendingDeferred = if (requestedSections.contains("trending")) {
            async { repository.fetchTrending(locale) }
        } else {
            null
        }
        val seriesDeferred = if (requestedSections.contains("series")) {
            async { repository.fetchSeries(locale) }
        } else {
            null
        }
        val cineDeferred = if (requestedSections.contains("cine")) {
            async { repository.fetchCine(locale) }
        } else {
            null
        }
        val popularDeferred = if (requestedSections.contains("popular")) {
            async { repository.fetchPopular(locale) }
        } else {
            null
        }
        val newestMoviesDeferred = if (requestedSections.contains("newest_movies")) {
            async { repository.fetchNewestMovies(locale) }
        } else {
            null
        }
        val newestSeriesDeferred = if (requestedSections.contains("newest_series")) {
            async { repository.fetchNewestSeries(locale) }
        } else {
            null
        }
        val categoriesDeferred = if (shouldLoadCategories) {
            async { repository.fetchCategories(locale) }
        } else {
            null
        }
        val categoryGroupsDeferred = if (shouldLoadCategories) {
            async { repository.fetchCategoryGroups(locale) }
        } else {
            null
        }
        val categoryItemsDeferred = if (shouldLoadCategories) {
            async { repository.fetchCategoryItems(locale) }
        } else {
            null
        }
        val categoryRowsDeferred = if (shouldLoadCategories) {
            async { repository.fetchCategoryRows(locale) }
        } else {
            null
        }
        val categoryGridDeferred = if (shouldLoadCategories) {
            async { repository.fetchCategoryGrid(locale) }
        } else {
            null
        }
        val specialsRowDeferred = if (shouldLoadSpecials) {
            async { repository.fetchSpecialsRow(locale) }
        } else {
            null
        }
        val specialsGridDeferred = if (shouldLoadSpecials) {
            async { repository.fetchSpecialsGrid(locale) }
        } else {
            null
        }
        val specialsListDeferred = if (shouldLoadSpecials) {
            async { repository.fetchSpecialsList(locale) }
        } else {
            null
        }
        val specialsItemsDeferred = if (shouldLoadSpecials) {
            async { repository.fetchSpecialsItems(locale) }
        } else {
            null
        }
        val specialsGroupDeferred = if (shouldLoadSpecials) {
            async { repository.fetchSpecialsGroup(locale) }
        } else {
            null
        }
        val resumeDeferred = if (requestedSections.contains("resume")) {
            async { repository.fetchResume(locale) }
        } else {
            null
        }
        val specialsDeferred = if (shouldLoadSpecials) {
            async { repository.fetchSpecials(locale) }
        } else {
            null
        }
        val forYouDeferred = if (requestedSections.contains("for_you")) {
            async { repository.fetchForYou(locale) }
        } else {
            null
        }

        if (requestedSections.contains("cine")) {
            // The elvis fallback gives an empty list if the deferred or its awaited value is null.
            val cineResult = cineDeferred?.await() ?: emptyList()
            // The result is always awaited, but it is discarded without writing anything when
            // isCurrentRequest returns false.
            if (repository.isCurrentRequest(locale, "cine", requestTime)) {
                repository.cineItems.value = cineResult
                // Highlights are derived from the same list just stored, so they always match
                // cineItems.
                repository.cineHighlights.value = repository.pickHighlights(cineResult)
                repository.onCineUpdated(locale)
                // Only cine removes its key from loadedSections when the result is empty. Every
                // other section adds its key even for an empty list.
                if (cineResult.isNotEmpty()) {
                    repository.loadedSections.add("cine")
                } else {
                    repository.loadedSections.remove("cine")
                }
            }
        }

        // Resume and for_you are published straight after cine, ahead of the media rows.
        if (requestedSections.contains("resume")) {
            val result = resumeDeferred?.await() ?: emptyList()
            if (repository.isCurrentRequest(locale, "resume", requestTime)) {
                repository.resumeItems.value = result
                repository.loadedSections.add("resume")
            }
        }
        if (requestedSections.contains("for_you")) {
            val result = forYouDeferred?.await() ?: emptyList()
            if (repository.isCurrentRequest(locale, "for_you", requestTime)) {
                repository.forYouItems.value = result
                repository.loadedSections.add("for_you")
            }
        }

        // Short pause between section groups
        if (requestsResumeSection) {
            // This pause suspends only this coroutine, while the fetches still in flight keep
            // running.
            delay(40L)
        }

        // The media rows are awaited one after another in this order. A slow trending fetch
        // therefore delays publishing series, popular and the newest rows, even if those have
        // already finished.
        if (requestedSections.contains("trending")) {
            val result = trendingDeferred?.await() ?: emptyList()
            if (repository.isCurrentRequest(locale, "trending", requestTime)) {
                repository.trendingItems.value = result
                repository.loadedSections.add("trending")
            }
        }
        if (requestedSections.contains("series")) {
            val result = seriesDeferred?.await() ?: emptyList()
            if (repository.isCurrentRequest(locale, "series", requestTime)) {
                repository.seriesItems.value = result
                repository.loadedSections.add("series")
            }
        }
        if (requestedSections.contains("popular")) {
            val result = popularDeferred?.await() ?: emptyList()
            if (repository.isCurrentRequest(locale, "popular", requestTime)) {
                repository.popularItems.value = result
                repository.loadedSections.add("popular")
            }
        }
        if (requestedSections.contains("newest_movies")) {
            val result = newestMoviesDeferred?.await() ?: emptyList()
            if (repository.isCurrentRequest(locale, "newest_movies", requestTime)) {
                repository.newestMovies.value = result
                repository.loadedSections.add("newest_movies")
            }
        }
        if (requestedSections.contains("newest_series")) {
            val result = newestSeriesDeferred?.await() ?: emptyList()
            if (repository.isCurrentRequest(locale, "newest_series", requestTime)) {
                repository.newestSeries.value = result
                repository.loadedSections.add("newest_series")
            }
        }

        // Runs once the media rows are published. Requesting only categories or specials skips
        // both earlier pauses.
        if (requestsMediaSection) {
            delay(40L)
        }

        if (shouldLoadCategories) {
            // All five category results are awaited before the gate is checked. They are then
            // written together under one "categories" check, so the five fields are only updated
            // as a set.
            val categoriesResult = categoriesDeferred?.await() ?: emptyList()
            val categoryGroupsResult = categoryGroupsDeferred?.await() ?: emptyList()
            val categoryItemsResult = categoryItemsDeferred?.await() ?: emptyList()
            val categoryRowsResult = categoryRowsDeferred?.await() ?: emptyList()
            val categoryGridResult = categoryGridDeferred?.await() ?: emptyList()
            if (repository.isCurrentRequest(locale, "categories", requestTime)) {
                repository.categories.value = categoriesResult
                repository.categoryGroups.value = categoryGroupsResult
                repository.categoryItems.value = categoryItemsResult
                repository.categoryRows.value = categoryRowsResult
                repository.categoryGrid.value = categoryGridResult
                repository.loadedSections.add("categories")
                // This pause sits inside the gate, so it is skipped when the request is no longer
                // current.
                delay(40L)
            }
        }

        if (shouldLoadSpecials) {
            // The six specials fetches are awaited and then published as one unit under a single
            // "specials" check. No pause follows, because this is the last group.
            val rowResult = specialsRowDeferred?.await() ?: emptyList()
            val gridResult = specialsGridDeferred?.await() ?: emptyList()
            val listResult = specialsListDeferred?.await() ?: emptyList()
            val itemsResult = specialsItemsDeferred?.await() ?: emptyList()
            val groupResult = specialsGroupDeferred?.await() ?: emptyList()
            val specialsResult = specialsDeferred?.await() ?: emptyList()
            if (repository.isCurrentRequest(locale, "specials", requestTime)) {
                repository.specialsRow.value = rowResult
                repository.specialsGrid.value = gridResult
                repository.specialsList.value = listResult
                repository.specialsItems.value = itemsResult
                repository.specialsGroup.value = groupResult
                repository.specials.value = specialsResult
                repository.loadedSections.add("specials")
            }
        }
    }
}
