/*
 * Lists the one-off events the article screen reacts to: opening a home tab, meeting an
 * unsupported link, or leaving.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.internal.presentation.ui.home.HomeTab
import mvi.BeaconViewEvent

sealed class ArticleViewEvent : BeaconViewEvent {

    data class OpenHome(val tab: HomeTab) : ArticleViewEvent()

    object UnsupportedLink : ArticleViewEvent()

    object Exit : ArticleViewEvent()
}
