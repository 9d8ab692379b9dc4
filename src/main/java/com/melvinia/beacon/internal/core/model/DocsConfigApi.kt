package com.melvinia.beacon.internal.core.model

import fl.g_2

data class DocsConfigApi(

    @g_2(name = "siteVisible")
    val siteVisible: Boolean = false,

    @g_2(name = "domains")
    val domains: List<String> = emptyList()

) {

    /**
     * Null when domains is empty. Declared in the body, so it is left out of equals, hashCode and
     * toString.
     */
    val baseDocsUrl: String? = domains.firstOrNull()

}
