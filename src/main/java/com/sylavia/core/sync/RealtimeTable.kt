/*
 * Enumerates three tables, each paired with its lowercase table name string.
 */
package com.sylavia.core.sync

enum class RealtimeTable(val tableName: String) {
    Profiles("profiles"),
    Devices("devices"),
    Subscriptions("subscriptions"),
}
