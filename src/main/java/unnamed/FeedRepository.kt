/*
 * Wraps a FeedApi with one fetch method per server section key and keeps one MutableStateFlow per
 * published home list, all starting empty. A loader fetches a section, asks isCurrentRequest
 * whether that result may still be published, then writes the matching flow. The loader also
 * updates loadedSections and calls onCineUpdated for cine. The fetch methods neither publish nor
 * record anything. loadedSections, cineLocale and the per-section publish times persist across
 * loads on the same repository, so one repository can serve a series of loads.
 */
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow

internal data class FeedItem(val id: String, val title: String)

/** The boundary to the feed server: the items of one home section in one locale. */
internal interface FeedApi {
    suspend fun fetch(section: String, locale: String): List<FeedItem>
}

/**
 * Holds the home screen's published lists. HomeFeedLoader fetches every section through it and
 * publishes each result here once isCurrentRequest accepts it.
 */
internal class FeedRepository(private val api: FeedApi) {
    /**
     * An empty value can mean either that the section was never published or that it was published
     * with no items; loadedSections is what tells these apart.
     */
    val cineItems = MutableStateFlow<List<FeedItem>>(emptyList())
    val cineHighlights = MutableStateFlow<List<FeedItem>>(emptyList())
    val resumeItems = MutableStateFlow<List<FeedItem>>(emptyList())
    val forYouItems = MutableStateFlow<List<FeedItem>>(emptyList())
    val trendingItems = MutableStateFlow<List<FeedItem>>(emptyList())
    val seriesItems = MutableStateFlow<List<FeedItem>>(emptyList())
    val popularItems = MutableStateFlow<List<FeedItem>>(emptyList())
    val newestMovies = MutableStateFlow<List<FeedItem>>(emptyList())
    val newestSeries = MutableStateFlow<List<FeedItem>>(emptyList())
    val categories = MutableStateFlow<List<FeedItem>>(emptyList())
    val categoryGroups = MutableStateFlow<List<FeedItem>>(emptyList())
    val categoryItems = MutableStateFlow<List<FeedItem>>(emptyList())
    val categoryRows = MutableStateFlow<List<FeedItem>>(emptyList())
    val categoryGrid = MutableStateFlow<List<FeedItem>>(emptyList())
    val specialsRow = MutableStateFlow<List<FeedItem>>(emptyList())
    val specialsGrid = MutableStateFlow<List<FeedItem>>(emptyList())
    val specialsList = MutableStateFlow<List<FeedItem>>(emptyList())
    val specialsItems = MutableStateFlow<List<FeedItem>>(emptyList())
    val specialsGroup = MutableStateFlow<List<FeedItem>>(emptyList())
    val specials = MutableStateFlow<List<FeedItem>>(emptyList())

    /**
     * Holds requested section names such as "categories", not the server keys fetched for them, as
     * the tests expect.
     */
    val loadedSections = mutableSetOf<String>()

    /** The locale that the published cine items belong to. */
    var cineLocale: String? = null
        /**
         * Only onCineUpdated can change it, and nothing here clears it, so it keeps the last
         * published locale.
         */
        private set

    // Per section, the newest requestTime that has published.
    private val publishedRequestTimes = mutableMapOf<String, Long>()

    /**
     * Each method passes its server key, which is snake_case for multi-word sections (for_you,
     * newest_movies) and differs from the flow names. The result is returned unfiltered, and any
     * exception from the api propagates to the caller.
     */
    suspend fun fetchCine(locale: String) = api.fetch("cine", locale)
    suspend fun fetchResume(locale: String) = api.fetch("resume", locale)
    suspend fun fetchForYou(locale: String) = api.fetch("for_you", locale)
    suspend fun fetchTrending(locale: String) = api.fetch("trending", locale)
    suspend fun fetchSeries(locale: String) = api.fetch("series", locale)
    suspend fun fetchPopular(locale: String) = api.fetch("popular", locale)
    suspend fun fetchNewestMovies(locale: String) = api.fetch("newest_movies", locale)
    suspend fun fetchNewestSeries(locale: String) = api.fetch("newest_series", locale)
    suspend fun fetchCategories(locale: String) = api.fetch("categories", locale)
    suspend fun fetchCategoryGroups(locale: String) = api.fetch("category_groups", locale)
    suspend fun fetchCategoryItems(locale: String) = api.fetch("category_items", locale)
    suspend fun fetchCategoryRows(locale: String) = api.fetch("category_rows", locale)
    suspend fun fetchCategoryGrid(locale: String) = api.fetch("category_grid", locale)
    suspend fun fetchSpecialsRow(locale: String) = api.fetch("specials_row", locale)
    suspend fun fetchSpecialsGrid(locale: String) = api.fetch("specials_grid", locale)
    suspend fun fetchSpecialsList(locale: String) = api.fetch("specials_list", locale)
    suspend fun fetchSpecialsItems(locale: String) = api.fetch("specials_items", locale)
    suspend fun fetchSpecialsGroup(locale: String) = api.fetch("specials_group", locale)
    suspend fun fetchSpecials(locale: String) = api.fetch("specials", locale)

    /**
     * requestTime alone decides: a result older than the newest one already published for this
     * section is not current. Otherwise requestTime is recorded as the newest and true returned.
     */
    fun isCurrentRequest(locale: String, section: String, requestTime: Long): Boolean {
        // Trace: after times 2 and then 1 for "trending", 1 < 2 gives false and 2 stays recorded;
        // 2 again gives true because equal times pass; 3 then gives true and becomes the new mark.
        // A section seen for the first time always passes.
        val newest = publishedRequestTimes[section]
        if (newest != null && requestTime < newest) return false
        publishedRequestTimes[section] = requestTime
        return true
    }

    /**
     * Keeps at most the first three items in their order: two items stay two, and an empty list
     * stays empty.
     */
    fun pickHighlights(items: List<FeedItem>) = items.take(MAX_HIGHLIGHTS)

    fun onCineUpdated(locale: String) {
        // Stores whatever locale it is given, with no check against isCurrentRequest.
        cineLocale = locale
    }

    private companion object {
        const val MAX_HIGHLIGHTS = 3
    }
}
