package events

/**
 * Settings shared by the reducers that a [mvi.CoroutineConfig] creates.
 */
class ReducerConfig
