/*
 * Builds the app's shared objects once, in declaration order, because each property initializer
 * uses the ones above it. Storage is opened first, after any requested wipe, and the cache,
 * account and session stores all write into it. The HTTP client is created next and is shared by
 * the updater and the image loader. The cloud client is built from system properties, and the sync
 * coordinator wraps its auth and sync backends together with the local stores and this device's
 * identity. The coroutine scope runs on the main thread under a supervisor job, so one failed
 * child does not cancel the others.
 */
package com.sylavia.android.platform

import android.content.Context
import com.sylavia.android.platform.update.ApkUpdater
import com.sylavia.core.cache.AccountStore
import com.sylavia.core.cache.CacheManager
import com.sylavia.core.cache.FileStorage
import com.sylavia.core.cache.JvmFileStorage
import com.sylavia.core.cache.ProfileStore
import com.sylavia.core.cache.wipeIfResetRequested
import com.sylavia.core.network.createHttpClient
import com.sylavia.core.sync.CloudBackends
import com.sylavia.core.sync.SupabaseAuthBackend
import com.sylavia.core.sync.SupabaseCloudSyncBackend
import com.sylavia.designsystem.components.DSImageLoader
import com.sylavia.presentation.DeviceInfo
import com.sylavia.presentation.ProfileCoordinator
import com.sylavia.presentation.SyncCoordinator
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.ktor.client.HttpClient
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The app's objects, built once per process. The data lives under `filesDir/zolt`; a reset
 * requested there ([com.sylavia.core.cache.AppReset]) is carried out before anything opens it.
 * The cloud project is read from the settings `sylavia.supabase.url` and `sylavia.supabase.key`.
 */
open class AndroidAppEnvironment(
    androidContext: Context,
    deviceName: String,
    createUpdater: (HttpClient) -> ApkUpdater,
) {
    /**
     * Holds the process-wide context rather than the one passed in, since this object outlives any
     * single screen.
     */
    private val context: Context = androidContext.applicationContext

    /**
     * The wipe runs before JvmFileStorage is created, so no store ever sees files from before the
     * reset.
     */
    val storage: FileStorage = File(context.filesDir, "zolt").let { root ->
        wipeIfResetRequested(root, context.cacheDir)
        JvmFileStorage(root)
    }
    val cacheManager = CacheManager(storage)
    val accountStore = AccountStore(storage)
    val httpClient: HttpClient = createHttpClient()

    /**
     * Each setting falls back to its default constant when the system property is unset.
     */
    private val supabase = createSupabaseClient(
        supabaseUrl = System.getProperty("sylavia.supabase.url", DEFAULT_SUPABASE_URL),
        supabaseKey = System.getProperty("sylavia.supabase.key", DEFAULT_SUPABASE_KEY),
    ) {
        install(Auth) {
            // The sign-in session is saved in the same storage, so a reset also signs the user
            // out.
            sessionManager = StorageSessionManager(storage)
            // The code verifier lives only in memory, so a sign-in flow that is still pending when
            // the process dies cannot be completed afterwards.
            codeVerifierCache = MemoryCodeVerifierCache()
        }
        install(Postgrest)
        install(Realtime)
    }

    /**
     * deviceId() runs during this initializer, and storage is already set because it is declared
     * above.
     */
    val sync = SyncCoordinator(
        backends = CloudBackends(SupabaseAuthBackend(supabase), SupabaseCloudSyncBackend(supabase)),
        cacheManager = cacheManager,
        accountStore = accountStore,
        profileStore = ProfileStore(storage, newId = { UUID.randomUUID().toString().uppercase() }),
        device = DeviceInfo(id = deviceId(), name = deviceName, platform = "android"),
    )
    /**
     * A getter, so every read returns whatever sync.profiles holds at that moment.
     */
    val profileCoordinator: ProfileCoordinator get() = sync.profiles

    val updater: ApkUpdater = createUpdater(httpClient)
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, and Main.immediate skips
     * a redispatch when the caller is already on the main thread.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Missing images are fetched with the shared client and kept in the cache manager's logo
     * cache.
     */
    val imageLoader: DSImageLoader = AndroidImageLoader(httpClient, cacheManager)
    val mirror = MediaMirror()

    /** This device's id in the account's device list, kept from the first start on. */
    private fun deviceId(): String =
        storage.read(DEVICE_ID)?.decodeToString()
            ?: UUID.randomUUID().toString().uppercase().also { storage.write(DEVICE_ID, it.encodeToByteArray()) }

    companion object {
        const val DEFAULT_SUPABASE_URL = "https://cloud.media-app.example"
        const val DEFAULT_SUPABASE_KEY = "public-anon-key"
        /**
         * Storage key of the device id, which is written on the first start and read back on every
         * later one.
         */
        private const val DEVICE_ID = "device_id"
    }
}
