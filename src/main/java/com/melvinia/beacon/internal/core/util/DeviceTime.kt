package com.melvinia.beacon.internal.core.util

import jv.g_2

/**
 * Callers depend on this interface, so each implementation decides how now is produced.
 */
interface DeviceTime {

    val now: g_2

}
