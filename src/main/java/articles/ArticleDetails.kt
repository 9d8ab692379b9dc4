package articles

/**
 * An article as the Beacon backend gives it. Without a ratingId it cannot be rated.
 */
data class ArticleDetails(
    val id: String,
    val title: String,
    val text: String,
    val ratingId: String? = null
)
