package mvi

/**
 * A one-off event a BeaconViewStateReducer sends to its screen.
 */
interface BeaconViewEvent
