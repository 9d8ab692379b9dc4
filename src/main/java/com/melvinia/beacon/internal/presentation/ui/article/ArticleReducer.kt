/*
 * Turns article actions into a back stack of ArticleState entries held in the current
 * ArticleViewState. Loads and ratings run in GlobalScope coroutines on uiContext and call their
 * use cases on ioContext. Every list update also puts or touches the entry in articleMemoryCache,
 * and a load reuses the cached entry unless forced. A rating changes only the top entry's feedback
 * info, and a failed rating triggers a forced reload without a loading placeholder. An exception
 * thrown in these coroutines is logged and the state becomes BeaconViewState.Error.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.BeaconViewState
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab

import logging.Logger

import mvi.BeaconAction

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

import articleview.ArticleAction
import articleview.ArticleViewState

import links.OpenLinkUseCase

import articles.GetArticleDetailsUseCase
import articles.RateArticleUseCase

import datastore.BeaconDataStore

import browser.ExternalLinkHandler

import kotlin.coroutines.CoroutineContext

internal class ArticleReducer(
    private val getArticleDetailsUseCase: GetArticleDetailsUseCase,
    private val rateArticleUseCase: RateArticleUseCase,
    private val externalLinkHandler: ExternalLinkHandler,
    private val openLinkUseCase: OpenLinkUseCase,
    beaconDataStore: BeaconDataStore,
    private val articleMemoryCache: ArticleMemoryCache = ArticleMemoryCache(),
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * After Error replaces the ArticleViewState, getListState returns null, so every list and
     * feedback update is dropped. Only the constructor sets an ArticleViewState in this class.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Logger.error(throwable, "CoRoutineExceptionHandler Caught $throwable")
        setViewState(BeaconViewState.Error(throwable))
    }

    private val coroutineScope = GlobalScope + exceptionHandler

    /**
     * The ArticleViewState must be set here before any reduce call, because every list update
     * reads it through getListState and returns early when it is missing.
     */
    init {
        // Offline if either check fails; for example, online with docs disabled still gives true.
        val isBeaconOffline = !beaconDataStore.isOnline() || !beaconDataStore.isDocsEnabled()
        setViewState(ArticleViewState(isBeaconOffline))
    }

    /**
     * Actions that are not ArticleActions post Unsupported, which replaces the ArticleViewState
     * the list updates depend on.
     */
    override fun reduce(action: BeaconAction, previousState: BeaconViewState) {
        when (action) {
            is ArticleAction.LoadArticle -> loadArticle(action.articleId, forceUpdate = false, showLoading = true)
            is ArticleAction.OpenLink -> openLink(action.url, action.linkedArticleUrls)
            is ArticleAction.Back -> navigateBack()
            is ArticleAction.Reload -> reloadCurrentArticle()
            is ArticleAction.RatePositive -> onRateHelpful(action.articleState)
            is ArticleAction.RateNegative -> onRateUnhelpful(action.articleState)
            is ArticleAction.OpenAnswers -> postViewEvent(ArticleViewEvent.OpenHome(HomeTab.ANSWER))
            is ArticleAction.OpenAsk -> postViewEvent(ArticleViewEvent.OpenHome(HomeTab.ASK))
            else -> updateState(BeaconViewState.Unsupported)
        }
    }

    private fun loadArticle(articleToLoad: String, forceUpdate: Boolean = false, showLoading: Boolean = true) {
        coroutineScope.launch(uiContext) {
            // forceUpdate bypasses the cache, so Reload and the retry after a failed rating always
            // fetch again.
            val cachedData = if (!forceUpdate) articleMemoryCache.getLoaded(articleToLoad) else null

            if (cachedData != null) {
                // A cache hit skips the fetch and is passed with fromCache true, so the cache is
                // touched rather than overwritten.
                updateListState(updateArticleList(getArticleItems(), cachedData.copy(), true))
            } else {
                // Only the retry after a failed rating passes false, so the current top entry
                // stays visible until the fresh result replaces it.
                if (showLoading) {
                    updateListState(updateArticleList(getArticleItems(), ArticleState.Loading(articleToLoad)))
                }
                // The article is fetched on ioContext; the new list is built back on uiContext from
                // the items as they stand then.
                val articleState = withContext(ioContext) {
                    val result = getArticleDetailsUseCase.getArticle(articleToLoad)
                    when (result) {
                        is GetArticleDetailsUseCase.Result.Success -> ArticleState.Loaded(articleToLoad, result.article)
                        is GetArticleDetailsUseCase.Result.Failed -> ArticleState.Failed(articleToLoad)
                        is GetArticleDetailsUseCase.Result.Unavailable -> ArticleState.Unavailable(articleToLoad)
                    }
                }
                // If Back popped the loading entry in the meantime, the top id differs and the
                // result is pushed as a new entry.
                updateListState(updateArticleList(getArticleItems(), articleState))
            }
        }
    }

    private fun openLink(url: String, linkedArticleUrls: Map<String, String>) {
        // Runs directly rather than in a coroutine; only an article link starts a load.
        when (val openLinkResult = openLinkUseCase.openLink(url, linkedArticleUrls)) {
            is OpenLinkUseCase.Result.ExternalLink -> externalLinkHandler.open(openLinkResult.url)
            is OpenLinkUseCase.Result.ArticleLink -> {
                val linkedArticleId = openLinkResult.articleId
                loadArticle(linkedArticleId, forceUpdate = false, showLoading = true)
            }
            is OpenLinkUseCase.Result.Unsupported -> postViewEvent(ArticleViewEvent.UnsupportedLink)
        }
    }

    private fun rateArticle(feedbackRequest: RateArticleUseCase.Request) {
        coroutineScope.launch(uiContext) {
            // This has no effect unless the top entry is Loaded, because updateFeedbackState
            // returns early otherwise.
            updateFeedbackState(ArticleState.Loaded.FeedbackInfo(isSending = true))
            val feedbackResult = withContext(ioContext) {
                rateArticleUseCase.rateArticle(feedbackRequest)
            }
            // For example, a Negative request that fails gives isRated false and isNegative true,
            // and one that succeeds gives isRated true and isNegative true.
            updateFeedbackState(
                ArticleState.Loaded.FeedbackInfo(
                    isSending = false,
                    isRated = feedbackResult !is RateArticleUseCase.Result.Failure,
                    isNegative = feedbackRequest is RateArticleUseCase.Request.Negative
                )
            )
            // The forced reload replaces the top entry with freshly fetched data, dropping the
            // feedback info set above.
            if (feedbackResult is RateArticleUseCase.Result.Failure) {
                loadArticle(feedbackRequest.articleId, forceUpdate = true, showLoading = false)
            }
        }
    }

    private fun onRateHelpful(articleState: ArticleState) {
        // Entries without a ratingId cannot be rated, so the action is ignored.
        val ratingId = articleState.ratingId ?: return
        rateArticle(RateArticleUseCase.Request.Positive(ratingId, articleState.articleId))
    }

    private fun onRateUnhelpful(articleState: ArticleState) {
        val ratingId = articleState.ratingId ?: return
        rateArticle(RateArticleUseCase.Request.Negative(ratingId, articleState.articleId))
    }

    private fun reloadCurrentArticle() {
        // An empty stack has nothing to reload.
        val currentItemId = getLastArticleState()?.articleId ?: return
        loadArticle(currentItemId, forceUpdate = true, showLoading = true)
    }

    private fun updateListState(list: List<ArticleState>) {
        val listState = getListState() ?: return
        updateState(listState.copy(articles = list))
    }

    private fun updateFeedbackState(feedbackInfo: ArticleState.Loaded.FeedbackInfo) {
        // copy keeps the loaded article and replaces only feedbackInfo. Because the ids match,
        // updateArticleList overwrites the top entry instead of pushing a new one.
        val feedbackState = getFeedbackState() ?: return
        val listItems = getArticleItems()
        updateListState(updateArticleList(listItems, feedbackState.copy(feedbackInfo = feedbackInfo)))
    }

    private fun navigateBack() {
        // For example, [A, B] becomes [A] and B leaves the cache, while [A] becomes an empty list
        // and Exit is posted.
        updateListState(popArticle(getArticleItems()) { postViewEvent(ArticleViewEvent.Exit) })
    }

    private fun popArticle(list: List<ArticleState>, onEmptyListCallback: () -> Unit): List<ArticleState> {
        val articleList = list.toMutableList()
        if (articleList.isNotEmpty()) {
            val removedArticle = articleList.removeAt(articleList.lastIndex)
            articleMemoryCache.remove(removedArticle.articleId)
        }
        // This check follows the removal, so popping the last entry and popping an already empty
        // list both trigger the callback.
        if (articleList.isEmpty()) onEmptyListCallback.invoke()
        return articleList
    }

    private fun updateArticleList(
        list: List<ArticleState>,
        articleState: ArticleState,
        fromCache: Boolean = false
    ): List<ArticleState> {
        val updateArticleId = articleState.articleId

        // A cached entry only has its cache entry touched; any other state, including Loading and
        // Failed, is stored in the cache.
        if (fromCache) articleMemoryCache.touch(updateArticleId)
        else articleMemoryCache.put(articleState)

        var articleList = list.toMutableList()
        val lastArticleState = articleList.lastOrNull()

        // For example, [A Loading] updated with A Loaded becomes [A Loaded], while [A] updated
        // with B becomes [A, B].
        if (lastArticleState?.articleId == updateArticleId) {
            articleList.set(articleList.lastIndex, articleState) // update latest article
        } else {
            articleList.add(articleState) // push article
        }

        // Pull data from cache
        if (!fromCache && articleState is ArticleState.Loaded && !articleMemoryCache.contains(updateArticleId)) {
            articleList = articleList.mapNotNull { cachedArticleState ->
                articleMemoryCache.get(cachedArticleState.articleId)
            }.toMutableList()
        }

        return articleList
    }

    private fun getArticleItems(): List<ArticleState> = getListState()?.articles ?: listOf()

    private fun getLastArticleState(): ArticleState? = getArticleItems().lastOrNull()

    /**
     * Returns null whenever the state is Error, Unsupported or Initial, which makes the getters
     * above yield an empty list or null.
     */
    private fun getListState(): ArticleViewState? = getCurrentState() as? ArticleViewState

    private fun getFeedbackState(): ArticleState.Loaded? = getLastArticleState() as? ArticleState.Loaded
}
