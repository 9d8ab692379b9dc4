/*
 * Caches article states in memory by article id and evicts the least recently used one. Every
 * public read and write locks on the cache instance.
 */
package com.melvinia.beacon.internal.presentation.ui.article

/**
 * Keeps the latest state of up to [maxSize] articles; past that, the least recently used one goes.
 */
internal class ArticleMemoryCache(private val maxSize: Int = DEFAULT_MAX_SIZE) {

    /**
     * The third argument turns on access order, so both reads and writes move an entry to the end.
     * After each put, the map drops its eldest entry once size exceeds maxSize, so with the
     * default 10 the eleventh distinct id evicts the one used longest ago.
     */
    private val articles = object : LinkedHashMap<String, ArticleState>(maxSize, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ArticleState>?): Boolean =
            size > maxSize
    }

    @Synchronized
    fun put(articleState: ArticleState) {
        articles[articleState.articleId] = articleState
    }

    @Synchronized
    fun get(articleId: String): ArticleState? = articles[articleId]

    fun getLoaded(articleId: String): ArticleState.Loaded? = get(articleId) as? ArticleState.Loaded

    /**
     * Marks the article as just used, so it is the last to be evicted.
     */
    fun touch(articleId: String) {
        get(articleId)
    }

    /**
     * containsKey leaves the access order as it is, unlike get.
     */
    @Synchronized
    fun contains(articleId: String): Boolean = articles.containsKey(articleId)

    @Synchronized
    fun remove(articleId: String) {
        articles.remove(articleId)
    }

    private companion object {
        const val DEFAULT_MAX_SIZE = 10
    }
}
