/*
 * Carries company, job title and avatar URL values, each possibly null.
 */
package com.melvinia.beacon.internal.core.model

data class SpecialUserAttributesCheckResult(
    val validCompany: String?,
    val validJobTitle: String?,
    val validAvatarURL: String?
)
