package mvi

/**
 * An action a screen sends to its BeaconViewStateReducer.
 */
interface BeaconAction
