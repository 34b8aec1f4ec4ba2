package com.sylavia.android.platform

import com.sylavia.core.cache.FileStorage
import io.github.jan.supabase.auth.SessionManager
import io.github.jan.supabase.auth.user.UserSession

/**
 * Keeps the cloud sign-in session in the app's own storage, so it survives restarts and goes
 * with an app reset.
 */
internal class StorageSessionManager(private val storage: FileStorage) : SessionManager {
    override suspend fun saveSession(session: UserSession) = storage.writeJson(PATH, UserSession.serializer(), session)
    override suspend fun loadSession(): UserSession? = storage.readJson(PATH, UserSession.serializer())
    override suspend fun deleteSession() = storage.delete(PATH)

    private companion object {
        const val PATH = "supabase_session.json"
    }
}
