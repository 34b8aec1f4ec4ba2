/*
 * Sync callbacks with no-op defaults; None keeps them, doing nothing.
 */
package com.sylavia.presentation

import com.sylavia.core.model.Profile

interface ProfileSyncHooks {
    fun pushProfile(profile: Profile) {}

    fun deleteProfile(id: String) {}

    object None : ProfileSyncHooks
}
