/*
 * Holds a device's id, name and platform as immutable values.
 */
package com.sylavia.presentation

data class DeviceInfo(
    val id: String,
    val name: String,
    val platform: String,
)
