package articleview

import com.melvinia.beacon.internal.presentation.mvi.legacy.BeaconViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleState

/**
 * The article screen: its stack of articles, the last one on top.
 */
data class ArticleViewState(
    val isBeaconOffline: Boolean,
    val articles: List<ArticleState> = emptyList()
) : BeaconViewState()
