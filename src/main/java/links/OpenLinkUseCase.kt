/*
 * Classifies article links by checking the known article URLs first, then the scheme.
 */
package links

import android.net.Uri

/**
 * Decides where a link in an article leads: to another article, to the browser, or nowhere.
 */
class OpenLinkUseCase {

    sealed class Result {
        data class ExternalLink(val url: String) : Result()
        data class ArticleLink(val articleId: String) : Result()
        object Unsupported : Result()
    }

    /**
     * @param linkedArticleUrls the article's links to other articles, article id to URL
     */
    fun openLink(url: String, linkedArticleUrls: Map<String, String>): Result {
        linkedArticleUrls.entries.firstOrNull { it.value == url }?.let { return Result.ArticleLink(it.key) }
        return when (Uri.parse(url).scheme?.lowercase()) {
            "http", "https" -> Result.ExternalLink(url)
            else -> Result.Unsupported
        }
    }
}
