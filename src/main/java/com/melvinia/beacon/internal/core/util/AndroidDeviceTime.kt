package com.melvinia.beacon.internal.core.util

import java.time.OffsetDateTime

class AndroidDeviceTime : DeviceTime {

    /**
     * Custom getter, so every read of now calls OffsetDateTime.now() again and nothing is cached.
     */
    override val now: OffsetDateTime
        get() {
            return OffsetDateTime.now()
        }

}
