package com.melvinia.beacon.model

import com.squareup.moshi.Json

/**
 * A suggested article that can be serialized.
 *
 * @property id Identifier of the article.
 * @property url URL of the article.
 * @property title Title of the article.
 */
public data class SerializableSuggestedArticle(
    @Json(name = "id") public val id: String? = null,
    @Json(name = "url") public val url: String? = null,
    @Json(name = "title") public val title: String? = null
)
