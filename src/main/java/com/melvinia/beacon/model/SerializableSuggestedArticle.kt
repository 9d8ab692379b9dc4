package com.melvinia.beacon.model

import fl.g_2

/**
 * A suggested article that can be serialized.
 *
 * @property id Identifier of the article.
 * @property url URL of the article.
 * @property title Title of the article.
 */
public data class SerializableSuggestedArticle(
    @g_2(name = "id") public val id: String? = null,
    @g_2(name = "url") public val url: String? = null,
    @g_2(name = "title") public val title: String? = null
)
