package com.sylavia.core.sync

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import java.util.UUID
import kotlinx.coroutines.runBlocking

/** A Supabase client as the app container builds it, on the settings Stubs.start() set; sessions stay in memory. */
internal fun stubSupabaseClient(): SupabaseClient =
    createSupabaseClient(System.getProperty("sylavia.supabase.url"), System.getProperty("sylavia.supabase.key")) {
        install(Auth) {
            sessionManager = MemorySessionManager()
            codeVerifierCache = MemoryCodeVerifierCache()
        }
        install(Postgrest)
        install(Realtime)
    }

/** Signs a fresh account up on [client] and returns its session. */
internal fun signUpFresh(client: SupabaseClient, language: String? = null): AuthSession = runBlocking {
    SupabaseAuthBackend(client).signUp("user-${UUID.randomUUID()}@example.com", "pass-1234", language)!!
}
