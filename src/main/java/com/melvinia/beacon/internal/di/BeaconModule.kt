/*
 * Wires the chat, article, reply and navigation pieces into one Koin module. Shared infrastructure
 * and all chat state are singletons, so the listeners, repository and chat state see one chat
 * store. Screen reducers and the header presenter are factories, so each request gets a fresh
 * instance with fresh use cases. Property values are read when each definition is first built.
 */
package com.melvinia.beacon.internal.di

import android.content.Context
import articles.GetArticleDetailsUseCase
import articles.RateArticleUseCase
import json.ParserFactory
import browser.ExternalLinkHandler
import startchat.StartChatUseCase
import chat.ChatDatastore
import chat.ChatRepository
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.realtime.MessageCountChecker
import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.melvinia.beacon.internal.data.realtime.RealtimeEventParser
import com.melvinia.beacon.internal.data.realtime.pusher.PusherAuthorizer
import com.melvinia.beacon.internal.data.realtime.pusher.PusherPresenceChannelEventListener
import com.melvinia.beacon.internal.data.realtime.pusher.PusherPrivateChannelEventListener
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService
import com.melvinia.beacon.internal.data.remote.BeaconApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.presentation.ui.article.ArticleReducer
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityForegroundStatusMonitor
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderReducer
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateReducer
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyReducer
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import customnavigate.CustomNavigateUseCase
import datastore.BeaconDataStore
import drafts.DraftsProvider
import chatevents.AgentTypingUseCase
import chatevents.MessageAddedUseCase
import chatevents.MessageUpdatedUseCase
import helpers.AttachmentHelper
import links.OpenLinkUseCase
import logging.Logger
import mvi.CoroutineConfig
import mvi.MviPresenter
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import resources.ColorPalette
import resources.StringResolver
import sendreply.SendReplyUseCase
import usecase.MessageCountCheckerUseCase
import chatstate.ChatState
import chatstate.HelpBot

/**
 * Koin properties the module reads: the Beacon backend's base URL, the Pusher app key, host and
 * port, and whether docs are on.
 */
object BeaconProperties {
    /**
     * These are keys, not values; the host app supplies the values as Koin properties.
     */
    const val API_URL = "beacon.apiUrl"
    const val DOCS_ENABLED = "beacon.docsEnabled"
    const val PUSHER_KEY = "pusher.key"
    const val PUSHER_HOST = "pusher.host"
    const val PUSHER_PORT = "pusher.port"
}

/**
 * Everything the Beacon screens ask Koin for. The host app starts Koin with it and the
 * [BeaconProperties].
 */
fun beaconModule(context: Context): Module = module {
    // Prefers the application context so singletons don't hold an activity, and falls back to the
    // given context when that is null.
    single { context.applicationContext ?: context }
    single { StringResolver(get()) }
    single { ColorPalette(get()) }
    single { ParserFactory() }
    single { BeaconApiClient(getProperty(BeaconProperties.API_URL), get()) }
    // Docs default to on when the property is missing; any value other than true, ignoring case,
    // turns them off.
    single { BeaconDataStore(get(), getProperty(BeaconProperties.DOCS_ENABLED, "true").toBoolean()) }
    single {
        // Logs a reducer's uncaught exception under the reducer's name.
        CoroutineConfig(errorHandler = { reducerName, _, exception ->
            Logger.error(exception, "$reducerName caught $exception")
        })
    }

    // The presenter's type is generic, so injection sites pick it by this qualifier.
    factory<MviPresenter<*, *, *>>(named("CV_CHAT_HEADER")) { MviPresenter(ChatHeaderReducer(get(), get())) }
    factory {
        ArticleReducer(
            GetArticleDetailsUseCase(get()), RateArticleUseCase(get()), ExternalLinkHandler(get()),
            OpenLinkUseCase(), get()
        )
    }
    factory { ComposeReplyReducer(SendReplyUseCase(get()), get(), DraftsProvider(get()), AttachmentHelper(get())) }
    factory { CustomNavigateReducer(CustomNavigateUseCase(get())) }

    single { ChatActivityForegroundStatusMonitor() }
    single { ChatDatastore() }
    single { ChatRepository(get(), get()) }
    single { ChatState(get()) }
    single { HelpBot(get(), get()) }
    single {
        // Built once, and the same handler backs both channel listeners below.
        RealtimeEventHandler(
            get(), RealtimeEventParser(get()), get(), get(), AgentTypingUseCase(get()),
            MessageAddedUseCase(get()), MessageUpdatedUseCase(get()), get(), StartChatUseCase(get())
        )
    }
    single { PusherAuthorizer(get()) }
    // One client serves the whole app. The port property is a string parsed to an int, so a
    // missing or non-numeric value throws when this is first built.
    single {
        val options = PusherOptions()
            .setHost(getProperty(BeaconProperties.PUSHER_HOST))
            .setWsPort(getProperty<String>(BeaconProperties.PUSHER_PORT).toInt())
            .setUseTLS(false)
            .setChannelAuthorizer(get<PusherAuthorizer>())
        Pusher(getProperty(BeaconProperties.PUSHER_KEY), options)
    }
    single {
        PusherService(
            get(), PusherPresenceChannelEventListener(get()), PusherPrivateChannelEventListener(get()),
            get(), get(), get()
        )
    }
    // The checker and its error handler exist only inside the synchronizer service.
    single {
        val checker = MessageCountChecker(MessageCountCheckerUseCase(get(), get()), ChatErrorHandler())
        ChatEventSynchronizerService(checker, get())
    }
}
