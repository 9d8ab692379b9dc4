/*
 * Sends a positive or negative rating and reports the outcome as a result, logging a failure and
 * keeping it rather than throwing.
 */
package articles

import com.melvinia.beacon.internal.data.remote.BeaconApiClient
import logging.Logger

/**
 * Sends a reader's rating of an article.
 */
class RateArticleUseCase(private val api: BeaconApiClient) {

    /**
     * Both kinds carry the same ids; only the subclass tells the vote.
     */
    sealed class Request(val ratingId: String, val articleId: String) {
        class Positive(ratingId: String, articleId: String) : Request(ratingId, articleId)
        class Negative(ratingId: String, articleId: String) : Request(ratingId, articleId)
    }

    sealed class Result {
        object Success : Result()
        data class Failure(val error: Throwable) : Result()
    }

    fun rateArticle(request: Request): Result = try {
        // The vote travels as a boolean: true for Positive, false for Negative.
        api.rateArticle(request.articleId, request.ratingId, request is Request.Positive)
        Result.Success
    } catch (e: Exception) {
        Logger.warn(e, "Rating article ${request.articleId} failed")
        Result.Failure(e)
    }
}
