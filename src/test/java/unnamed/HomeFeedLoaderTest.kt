/*
 * Runs HomeFeedLoader against FeedRepository under runTest, with in-memory FeedApi fakes in place
 * of the server. The tests fix which server keys each requested section fetches, and that results
 * publish per section in requestTime order. They also cover how empty results change
 * loadedSections, and that one failing fetch fails the whole load and cancels the fetches still
 * running.
 */
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Stands in for the feed server: one item per section, titled [title]; none while it is null. */
private class FakeApi(var title: String? = "item") : FeedApi {
    /**
     * Collects every key asked for across all loads, so a test can see how far each requested
     * section fanned out.
     */
    val fetched = mutableSetOf<String>()

    override suspend fun fetch(section: String, locale: String): List<FeedItem> {
        fetched += section
        // The id joins section and locale, so list equality proves where an item came from, e.g.
        // "cine/de". A null title yields an empty list.
        return listOfNotNull(title?.let { FeedItem("$section/$locale", it) })
    }
}

class HomeFeedLoaderTest {
    @Test
    fun `publishes every requested section and nothing else`() = runTest {
        val api = FakeApi()
        val repository = FeedRepository(api)
        val sections = setOf("cine", "resume", "trending", "categories", "specials")

        HomeFeedLoader(1L, repository, "de", sections).load()

        // Five requested sections fetch fourteen keys: "categories" expands to five keys and
        // "specials" to six including itself, while "cine", "resume" and "trending" map one to
        // one.
        assertEquals(
            setOf(
                "cine", "resume", "trending", "categories", "category_groups", "category_items",
                "category_rows", "category_grid", "specials_row", "specials_grid", "specials_list",
                "specials_items", "specials_group", "specials",
            ),
            api.fetched,
        )
        // Only the requested names are marked, not the expanded keys.
        assertEquals(sections, repository.loadedSections)
        assertEquals(listOf(FeedItem("cine/de", "item")), repository.cineItems.value)
        // With a single cine item, taking at most three highlights leaves the list unchanged.
        assertEquals(repository.cineItems.value, repository.cineHighlights.value)
        assertEquals("de", repository.cineLocale)
        assertEquals(listOf(FeedItem("resume/de", "item")), repository.resumeItems.value)
        assertEquals(listOf(FeedItem("trending/de", "item")), repository.trendingItems.value)
        assertEquals(listOf(FeedItem("category_grid/de", "item")), repository.categoryGrid.value)
        assertEquals(listOf(FeedItem("specials_row/de", "item")), repository.specialsRow.value)
        assertEquals(listOf(FeedItem("specials/de", "item")), repository.specials.value)
        // A section that was never requested keeps its initial empty list.
        assertTrue(repository.seriesItems.value.isEmpty())
    }

    @Test
    fun `an older requestTime is dropped and a newer one replaces`() = runTest {
        val api = FakeApi("new")
        val repository = FeedRepository(api)
        HomeFeedLoader(2L, repository, "de", setOf("trending")).load()

        api.title = "old"
        // Time 1 is older than the recorded 2, so "old" is fetched but not published.
        HomeFeedLoader(1L, repository, "de", setOf("trending")).load()
        assertEquals("new", repository.trendingItems.value.single().title)

        api.title = "newer"
        // Time 3 is newer than 2, so "newer" replaces the list.
        HomeFeedLoader(3L, repository, "de", setOf("trending")).load()
        assertEquals("newer", repository.trendingItems.value.single().title)
    }

    @Test
    fun `an empty cine result unmarks cine while other empty sections are marked`() = runTest {
        val api = FakeApi()
        val repository = FeedRepository(api)
        HomeFeedLoader(1L, repository, "de", setOf("cine")).load()
        assertEquals(setOf("cine"), repository.loadedSections)

        api.title = null
        // With a null title every list comes back empty. Cine's empty result removes "cine" from
        // loadedSections, while resume's empty result still adds "resume".
        HomeFeedLoader(2L, repository, "de", setOf("cine", "resume")).load()
        assertEquals(setOf("resume"), repository.loadedSections)
        assertTrue(repository.cineItems.value.isEmpty())
    }

    @Test
    fun `a failing fetch fails load and cancels the running fetches`() = runTest {
        var cineCancelled = false
        val api = object : FeedApi {
            override suspend fun fetch(section: String, locale: String): List<FeedItem> {
                // for_you fails at once, while every other fetch suspends until it is cancelled,
                // so a passing test shows that the failure cancelled the cine fetch.
                if (section == "for_you") throw IllegalStateException("feed server down")
                try {
                    awaitCancellation()
                } catch (e: CancellationException) {
                    cineCancelled = true
                    throw e
                }
            }
        }
        val repository = FeedRepository(api)

        assertFailsWith<IllegalStateException> {
            // The original exception type must come out of load unwrapped.
            HomeFeedLoader(1L, repository, "de", setOf("cine", "for_you")).load()
        }
        assertTrue(cineCancelled)
        // A failed load marks no section as loaded.
        assertTrue(repository.loadedSections.isEmpty())
    }
}
