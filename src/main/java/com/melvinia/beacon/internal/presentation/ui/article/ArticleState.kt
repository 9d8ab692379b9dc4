/*
 * Models one article on screen as loading, loaded with its details and rating feedback, failed, or
 * unavailable, each keyed by its article id.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import articles.ArticleDetails

/**
 * One article on the article screen's stack.
 */
sealed class ArticleState {

    abstract val articleId: String

    /**
     * Only a loaded article that the backend lets readers rate has one.
     */
    open val ratingId: String? = null

    data class Loading(override val articleId: String) : ArticleState()

    data class Loaded(
        override val articleId: String,
        val article: ArticleDetails,
        val feedbackInfo: FeedbackInfo = FeedbackInfo()
    ) : ArticleState() {

        /**
         * Reads the rating id from the article details on every access.
         */
        override val ratingId: String?
            get() = article.ratingId

        /**
         * All flags default to false, so a newly loaded article shows as neither sending nor
         * rated.
         */
        data class FeedbackInfo(
            val isSending: Boolean = false,
            val isRated: Boolean = false,
            val isNegative: Boolean = false
        )
    }

    data class Failed(override val articleId: String) : ArticleState()

    data class Unavailable(override val articleId: String) : ArticleState()
}
