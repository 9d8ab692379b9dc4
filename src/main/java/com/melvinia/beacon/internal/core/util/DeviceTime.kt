/*
 * Supplies the current OffsetDateTime through now; AndroidDeviceTime reads the system clock on
 * each access.
 */
package com.melvinia.beacon.internal.core.util

import java.time.OffsetDateTime

interface DeviceTime {

    val now: OffsetDateTime

}
