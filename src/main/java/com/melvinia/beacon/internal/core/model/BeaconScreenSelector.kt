/*
 * The targets a navigation request can pick, CLOSE among them.
 */
package com.melvinia.beacon.internal.core.model

/**
 * The Beacon screens a host app can navigate to.
 */
enum class BeaconScreenSelector {
    HOME,
    ARTICLE,
    CHAT,
    CLOSE
}
