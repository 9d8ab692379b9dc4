/*
 * The article screen's inputs: loading and reloading, following links, going back, rating the
 * shown article, and opening Answers or Ask.
 */
package articleview

import com.melvinia.beacon.internal.presentation.ui.article.ArticleState
import mvi.BeaconAction

sealed class ArticleAction : BeaconAction {

    data class LoadArticle(val articleId: String) : ArticleAction()

    /**
     * @param linkedArticleUrls the article's links to other articles, article id to URL
     */
    data class OpenLink(val url: String, val linkedArticleUrls: Map<String, String>) : ArticleAction()

    /**
     * Back and Reload carry no data, so each is one shared object.
     */
    object Back : ArticleAction()

    object Reload : ArticleAction()

    data class RatePositive(val articleState: ArticleState) : ArticleAction()

    data class RateNegative(val articleState: ArticleState) : ArticleAction()

    object OpenAnswers : ArticleAction()

    object OpenAsk : ArticleAction()
}
