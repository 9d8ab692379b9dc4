/*
 * Drives the article reducer through loading, link handling, rating, going back and error cases
 * against the API stub, and checks the cache on its own. Each test takes a reducer from Koin,
 * sends actions through send, and waits on the top of the article stack or on the collected view
 * events.
 */
package com.melvinia.beacon.article

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import articles.ArticleDetails
import articleview.ArticleAction
import articleview.ArticleViewState
import com.melvinia.beacon.TestKoin
import com.melvinia.beacon.internal.presentation.mvi.legacy.BeaconViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleMemoryCache
import com.melvinia.beacon.internal.presentation.ui.article.ArticleReducer
import com.melvinia.beacon.internal.presentation.ui.article.ArticleState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleViewEvent
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab
import com.melvinia.beacon.waitUntil
import mvi.BeaconAction
import mvi.BeaconViewEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticleReducerTest {

    @get:Rule
    val koin = TestKoin()

    private lateinit var reducer: ArticleReducer
    private val events = mutableListOf<BeaconViewEvent>()
    /**
     * The current state holds a stack of article states, and top() reads its last entry.
     */
    private val articles get() = (reducer.getCurrentState() as ArticleViewState).articles

    @Before
    fun setUp() {
        // Only a1 gets a rating id, so a2 serves to check that an article without one is not
        // rated.
        koin.api.putArticle("a1", "Install", "Run the installer", ratingId = "r1")
        koin.api.putArticle("a2", "Update", "Run the updater")
        reducer = GlobalContext.get().get()
        // Every view event is collected in order for the whole test, so event lists can be
        // compared exactly.
        reducer.viewEvents().observeForever { events.add(it) }
    }

    private fun send(action: BeaconAction, done: () -> Boolean = { true }) {
        // The action is reduced against the current state. With the default condition, waitUntil
        // only idles the looper once.
        reducer.reduce(action, reducer.getCurrentState())
        waitUntil(condition = done)
    }

    private fun top() = articles.lastOrNull()

    /**
     * This returns a condition for send rather than a result.
     */
    private fun loaded(id: String) = { (top() as? ArticleState.Loaded)?.articleId == id }

    @Test
    fun `articles load, link, rate and go back`() {
        send(ArticleAction.LoadArticle("a1"), loaded("a1"))
        assertEquals("Install", (top() as ArticleState.Loaded).article.title)

        // A link found in the map opens that article in the app and pushes a second Loaded state.
        send(ArticleAction.OpenLink("https://docs.example.com/a2", mapOf("a2" to "https://docs.example.com/a2"))) { articles.size == 2 && top() is ArticleState.Loaded }
        // A link not in the map starts an ACTION_VIEW activity with that URL, which the next two
        // lines check.
        send(ArticleAction.OpenLink("https://example.com", emptyMap()))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com", intent.action to intent.dataString)
        // A mailto link emits UnsupportedLink, and OpenAsk emits OpenHome with the ASK tab.
        send(ArticleAction.OpenLink("mailto:help@example.com", emptyMap()))
        send(ArticleAction.OpenAsk)

        send(ArticleAction.Back) { articles.size == 1 }
        // Rating sends the article's rating id to the API, and the state is marked rated.
        send(ArticleAction.RatePositive(top()!!)) { (top() as ArticleState.Loaded).feedbackInfo.isRated }
        assertEquals("r1", koin.api.ratings.single().ratingId)
        // Back from the last article emits Exit. Together with the event list below, this shows
        // that opening links in the app or outside it emits no event.
        send(ArticleAction.Back)
        assertEquals(listOf(ArticleViewEvent.UnsupportedLink, ArticleViewEvent.OpenHome(HomeTab.ASK), ArticleViewEvent.Exit), events)

        // An action this reducer does not know sets the Unsupported state.
        send(object : BeaconAction {})
        assertEquals(BeaconViewState.Unsupported, reducer.getCurrentState())
    }

    @Test
    fun `a cached article needs no request and unknown or unreachable ones fail apart`() {
        send(ArticleAction.LoadArticle("a1")) { top() is ArticleState.Loaded }
        // Back from the only article leaves the stack empty, so a1 is no longer in the final list.
        send(ArticleAction.Back)
        // An id the API does not know ends as Unavailable, not Failed.
        send(ArticleAction.LoadArticle("missing")) { top() is ArticleState.Unavailable }
        send(ArticleAction.LoadArticle("a2")) { top() is ArticleState.Loaded }
        val requests = koin.api.requests.size
        // Loading a2 again uses the cache: no request is made, and the stack gains no second a2
        // entry.
        send(ArticleAction.LoadArticle("a2")) { top() is ArticleState.Loaded }
        assertEquals(requests, koin.api.requests.size)
        assertEquals(listOf("missing", "a2"), articles.map { it.articleId })

        // Once the API stub is stopped, Reload ends as Failed, which is kept apart from the
        // Unavailable state of an unknown id.
        koin.api.stop()
        send(ArticleAction.Reload) { top() is ArticleState.Failed }
    }

    @Test
    fun `a refused rating reloads quietly and an article without a rating id is not rated`() {
        send(ArticleAction.LoadArticle("a2"), loaded("a2"))
        // a2 has no rating id, so this rating sends nothing, as the empty ratings check below
        // confirms.
        send(ArticleAction.RateNegative(top()!!))
        koin.api.refuseRatings = true
        send(ArticleAction.LoadArticle("a1"), loaded("a1"))
        val states = mutableListOf<BeaconViewState>()
        // Collecting starts only now, so only the states from the refused rating onwards are
        // checked for a Loading entry.
        reducer.viewStates().observeForever { states.add(it) }
        val gets = koin.api.requests.count { it == "GET /articles/a1" }
        // After the refusal, the reducer fetches a1 again, and sending ends with no rating stored.
        send(ArticleAction.RateNegative(top()!!)) {
            koin.api.requests.count { it == "GET /articles/a1" } > gets && (top() as ArticleState.Loaded).feedbackInfo.isSending.not()
        }
        assertTrue(koin.api.ratings.isEmpty())
        assertFalse(states.any { state -> (state as ArticleViewState).articles.any { it is ArticleState.Loading } })
    }

    @Test
    fun `offline counts as beacon offline`() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // A reducer taken from Koin after the network is gone reports offline, while the one from
        // setUp does not, so the flag is set when a reducer is built.
        assertTrue((GlobalContext.get().get<ArticleReducer>().getCurrentState() as ArticleViewState).isBeaconOffline)
        assertFalse((reducer.getCurrentState() as ArticleViewState).isBeaconOffline)
    }

    @Test
    fun `the cache evicts the least recently used article`() {
        val cache = ArticleMemoryCache(maxSize = 2)
        listOf("a", "b").forEach { cache.put(ArticleState.Loaded(it, ArticleDetails(it, it, it))) }
        // Touching a makes it the most recently used entry, so adding c with a maximum size of 2
        // evicts b.
        cache.touch("a")
        cache.put(ArticleState.Loading("c"))
        assertEquals(listOf(true, false, true), listOf("a", "b", "c").map(cache::contains))
        // c is held as Loading, so getLoaded finds no loaded article for it.
        assertEquals(null, cache.getLoaded("c"))
    }
}
