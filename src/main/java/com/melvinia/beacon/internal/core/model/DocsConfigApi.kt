/*
 * Moshi-mapped docs settings; missing JSON fields default to a hidden site with no domains.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

data class DocsConfigApi(

    @Json(name = "siteVisible")
    val siteVisible: Boolean = false,

    @Json(name = "domains")
    val domains: List<String> = emptyList()

) {

    /**
     * Set once at construction from the first domain, or null when domains is empty.
     */
    val baseDocsUrl: String? = domains.firstOrNull()

}
