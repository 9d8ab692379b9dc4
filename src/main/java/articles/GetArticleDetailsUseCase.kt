/*
 * Turns an article fetch into one of three results and sorts failures by cause instead of
 * throwing.
 */
package articles

import com.melvinia.beacon.internal.data.remote.BeaconApiClient
import java.net.HttpURLConnection

/**
 * Fetches an article. An article the backend doesn't have is Unavailable; any other failure is
 * Failed, which a retry may mend.
 */
class GetArticleDetailsUseCase(private val api: BeaconApiClient) {

    sealed class Result {
        data class Success(val article: ArticleDetails) : Result()
        object Failed : Result()
        object Unavailable : Result()
    }

    fun getArticle(articleId: String): Result = try {
        Result.Success(api.getArticle(articleId))
    } catch (e: BeaconApiClient.ApiException) {
        // Only an HTTP 404 counts as Unavailable; for example, a 500 or a dropped connection gives
        // Failed.
        if (e.code == HttpURLConnection.HTTP_NOT_FOUND) Result.Unavailable else Result.Failed
    } catch (e: Exception) {
        Result.Failed
    }
}
