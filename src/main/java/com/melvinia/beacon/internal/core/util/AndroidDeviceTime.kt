package com.melvinia.beacon.internal.core.util

import jv.g_2

class AndroidDeviceTime : DeviceTime {

    /**
     * Custom getter, so every read of now calls g_2.Z() again and nothing is cached.
     */
    override val now: g_2
        get() {
            return g_2.Z()
        }

}
