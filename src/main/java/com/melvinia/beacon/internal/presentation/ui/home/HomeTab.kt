/*
 * Names the tabs that ArticleViewEvent.OpenHome can open.
 */
package com.melvinia.beacon.internal.presentation.ui.home

/**
 * The tabs of the Beacon home screen.
 */
enum class HomeTab {
    ANSWER,
    ASK
}
