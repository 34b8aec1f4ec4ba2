package com.sylavia.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sylavia.core.cache.AccountStore
import com.sylavia.core.cache.CacheManager
import com.sylavia.core.cache.ProfileStore
import com.sylavia.core.model.CachedProSubscription
import com.sylavia.core.model.ProSubscription
import com.sylavia.core.model.Profile
import com.sylavia.core.model.SyncedDevice
import com.sylavia.core.model.WatchProgress
import com.sylavia.core.sync.AuthException
import com.sylavia.core.sync.AuthSession
import com.sylavia.core.sync.CloudBackends
import com.sylavia.core.sync.CloudSyncBackend
import com.sylavia.core.sync.LibraryTable
import com.sylavia.core.sync.RealtimeTable
import com.sylavia.core.sync.SyncMerge
import com.sylavia.presentation.i18n.AppLanguage
import com.sylavia.presentation.i18n.AuthMessage
import com.sylavia.presentation.i18n.DevicesError
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

/** Interval between subscription refreshes. */
private const val SUBSCRIPTION_REFRESH_MILLIS = 6L * 60 * 60 * 1000

/** How long a cached subscription is trusted. */
internal val SUBSCRIPTION_CACHE_VALIDITY: Duration = "14d".let(Duration::parse)

/** Extra delay added to the expiry wait before re-checking the subscription. */
internal val EXPIRY_GRACE: Duration = "5s".let(Duration::parse)

/**
 * The account side of the app: the cloud session (sign-up, sign-in, QR sign-in, sign-out), the
 * two-way sync of sources, profiles, favourites, watch later and watch progress, the account
 * language, this device's entry in the device list and the Pro subscription. Observable values
 * are Compose state.
 *
 * It builds the [ProfileCoordinator] over [profileStore] with itself as the profile sync hooks,
 * and serves as the library sync hooks of the main view model.
 */
class SyncCoordinator(
    backends: CloudBackends,
    val cacheManager: CacheManager,
    private val accountStore: AccountStore,
    profileStore: ProfileStore,
    /** This device as it is listed in the account's devices; its id must stay the same across starts. */
    val device: DeviceInfo,
    newProfileId: () -> String = { UUID.randomUUID().toString().uppercase() },
    private val clock: Clock = Clock.System,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : CoroutineScope, LibrarySyncHooks, ProfileSyncHooks {
    // One coroutine at a time, so launched actions start in the order they were launched.
    override val coroutineContext: CoroutineContext = SupervisorJob() + dispatcher.limitedParallelism(1)

    private val auth = backends.auth
    val cloud: CloudSyncBackend = backends.cloud
    val profiles = ProfileCoordinator(profileStore, cacheManager, this, newProfileId)

    var session by mutableStateOf<AuthSession?>(null)
        private set
    var isSyncing by mutableStateOf(false)
        private set

    /** Bumped when the sources on this device change through the account. */
    var accountVersion by mutableIntStateOf(0)
        private set

    /** Bumped after each sync that may have changed the local lists. */
    var syncVersion by mutableIntStateOf(0)
        private set
    var authMessage by mutableStateOf<AuthMessage?>(null)
        private set

    var subscription by mutableStateOf<ProSubscription?>(null)
        private set
    var isRefreshingSubscription by mutableStateOf(false)
        private set

    /** Bumped when a subscription reaches its expiry, so readers of [isPro] look again. */
    var expiryTick by mutableIntStateOf(0)
        private set

    /** Pro only while the server's subscription row is active now. */
    val isPro: Boolean
        get() = expiryTick >= 0 && subscription?.isActive(clock.now()) == true

    var devices by mutableStateOf<List<SyncedDevice>>(emptyList())
        private set
    var currentDeviceId by mutableStateOf<String?>(null)
        private set
    var isLoadingDevices by mutableStateOf(false)
        private set
    var devicesError by mutableStateOf<DevicesError?>(null)
        private set

    val deviceName: String get() = device.name
    val devicePlatform: String get() = device.platform

    private var applyAccountLanguage: (AppLanguage?) -> Unit = { cacheManager.saveAppLanguage(it?.code) }
    private val sessionLock = Mutex()
    private val cloudLock = Mutex()
    private val sessionCollector = SessionCollector(this)
    private var sessionJob: Job? = null
    private var accountJobs: List<Job> = emptyList()
    private var expiryJob: Job? = null

    // Set while a sign-in started on this device is applied; a restored session leaves it false.
    @Volatile private var freshSignIn = false
    @Volatile private var resetToManualOnSignOut = false

    // ---- Session ----

    /** Restores the stored session and follows its changes; called once at app start. */
    fun start() {
        if (sessionJob != null) return
        sessionJob = launch {
            runCatching {
                auth.sessionChanges().collect { s -> sessionLock.withLock { sessionCollector.emit(s) } }
            }
        }
    }

    suspend fun signIn(email: String, password: String) {
        authenticate { auth.signIn(email, password) }
    }

    suspend fun signUp(email: String, password: String) {
        // No session and no error: the account exists but its e-mail must be confirmed first.
        if (authenticate { auth.signUp(email, password, interfaceLanguage()) } == null && authMessage == null) {
            authMessage = AuthMessage.AccountCreatedConfirmEmail
        }
    }

    /** Signs in with the token hash of an approved QR login. */
    suspend fun signInWithQR(tokenHash: String): Boolean =
        authenticate { auth.signIn(tokenHash) } != null

    fun clearAuthError() {
        authMessage = null
    }

    /**
     * Signs this device out. With [resetToManual] the sources and profiles held before the
     * cloud sign-in come back; otherwise the account's stay on the device, no longer synced.
     */
    suspend fun signOut(resetToManual: Boolean = true) = endSession(resetToManual, removeDevice = true)

    /** Signs out before the app data is wiped; nothing is restored. */
    suspend fun signOutForReset() = endSession(resetToManual = false, removeDevice = true)

    suspend fun currentAccessToken(forceRefresh: Boolean = false): String? =
        runCatching { auth.accessToken(forceRefresh) }.getOrNull()

    // Not cancellable: the sign-in card leaves the screen as soon as the session shows, and the
    // account's setup (or a refused account's sign-out) must still run to its end.
    private suspend fun authenticate(action: suspend () -> AuthSession?): AuthSession? = withContext(NonCancellable) {
        authMessage = null
        freshSignIn = true
        try {
            action()?.also { s -> sessionLock.withLock { sessionCollector.emit(s) } }
        } catch (e: AuthException) {
            authMessage = AuthMessage.Error(e.kind)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            authMessage = AuthMessage.Unknown
            null
        } finally {
            freshSignIn = false
        }
    }

    private suspend fun endSession(resetToManual: Boolean, removeDevice: Boolean) {
        val userId = session?.userId
        // This device leaves the account's list; a revoked one is left as the other device marked it.
        if (removeDevice && userId != null) runCatching { cloud.deleteDevice(device.id, userId) }
        // Set first: the session flow may report the sign-out before this call gets the lock.
        resetToManualOnSignOut = resetToManual
        runCatching { auth.signOut() }.onFailure { runCatching { auth.clearLocalSession() } }
        sessionLock.withLock { sessionCollector.emit(null) }
    }

    private fun captureOfflineSnapshotBeforeCloudAuth() {
        // A restored session already holds the account's data; only a sign-in made here keeps
        // what the device held on its own.
        if (!freshSignIn) return
        accountStore.saveOfflineSnapshot()
        profiles.captureOfflineSnapshot()
    }

    private fun useAccountProfiles() {
        // Nothing of this device is known to be in the account yet: the first sync merges both
        // sides without deleting anything.
        if (freshSignIn) resetSyncBaselines()
    }

    private fun resetSyncBaselines() {
        profiles.resetCloudSyncBaselines()
        cacheManager.resetSyncBaselines(profiles.profiles.map { it.id })
    }

    private fun onSignedOut() {
        val resetToManual = resetToManualOnSignOut
        resetToManualOnSignOut = false
        isSyncing = false
        subscription = null
        devices = emptyList()
        currentDeviceId = null
        devicesError = null
        resetSyncBaselines()
        if (resetToManual) {
            // Back to what the device held before the cloud sign-in; without offline sources,
            // to the add-source screen.
            if (!accountStore.restoreOfflineSnapshot()) accountStore.replaceSources(emptyList())
            profiles.restoreOfflineProfilesAfterSignOut()
        }
        accountVersion++
        syncVersion++
        // Last: the caller may be one of these jobs.
        expiryJob?.cancel()
        accountJobs.forEach { it.cancel() }
        accountJobs = emptyList()
    }

    // ---- Account language ----

    /** The interface language code: the stored choice, else the system's, else English. */
    fun interfaceLanguage(): String =
        AppLanguage.resolve(AppLanguage.fromCode(cacheManager.loadAppLanguage()), Locale.getDefault().language).code

    /** [apply] sets the interface language when the account brings one. */
    fun setApplyAccountLanguage(apply: (AppLanguage?) -> Unit) {
        applyAccountLanguage = apply
    }

    /** Sends the chosen interface language to the account. */
    fun syncLanguage() {
        val code = cacheManager.loadAppLanguage() ?: return
        val current = session ?: return
        if (current.language == code) return
        launchForUser(current.userId) {
            auth.updateLanguage(code)
            session = session?.copy(language = code)
        }
    }

    private fun adoptAccountLanguage() {
        val accountLanguage = AppLanguage.fromCode(session?.language)
        when {
            // An account without a language takes this device's.
            accountLanguage == null -> syncLanguage()
            accountLanguage.code != cacheManager.loadAppLanguage() -> applyAccountLanguage(accountLanguage)
        }
    }

    // ---- Sync ----

    private fun performFullSync() {
        val userId = session?.userId ?: return
        isSyncing = true
        launchForUser(userId) { uid ->
            try {
                sources(uid)
                if (profilesOk(uid)) profiles.profiles.forEach { syncLibrary(uid, it.id) }
            } finally {
                isSyncing = false
                syncVersion++
            }
        }
    }

    /** Syncs the favourites, watch later and watch progress of the active profile. */
    suspend fun syncLibraryLists() {
        val userId = session?.userId ?: return
        val profileId = profiles.activeProfile?.id ?: return
        launchForUser(userId) { uid ->
            syncLibrary(uid, profileId)
            syncVersion++
        }.join()
    }

    /** Removes a source from the account; the local list is changed by the caller. */
    fun deleteSource(id: String) {
        val userId = session?.userId ?: return
        launchForUser(userId) { cloud.deleteSource(id, it) }
    }

    private suspend fun syncSources(userId: String) {
        val local = accountStore.loadSources()
        val remote = cloud.fetchSources(userId)
        val merged = SyncMerge.mergeById(local, remote, { it.id }, { it.updatedAt })
        cloud.upsertSources(merged - remote.toSet(), userId)
        if (merged != local) {
            accountStore.replaceSources(merged)
            accountVersion++
        }
    }

    /** Merges the account's profiles with this device's; false when the cloud could not be reached. */
    suspend fun resolveProfiles(userId: String): Boolean = runCatching {
        val remote = cloud.fetchProfiles(userId)
        val remoteIds = remote.map { it.id }.toSet()
        val synced = profiles.loadLastSyncedProfileIds()
        // A profile synced before and gone from the cloud was deleted on another device.
        val (local, gone) = profiles.profiles.partition { it.id in remoteIds || it.id !in synced }
        gone.forEach { cacheManager.clearProfileLibraryData(it.id) }
        val merged = SyncMerge.mergeById(local, remote, { it.id }, { it.updatedAt })
        if (merged.toSet() == remote.toSet()) {
            // Nothing to send: rewriting unchanged rows would only come back through realtime.
            profiles.applyMerged(merged)
            profiles.saveLastSyncedProfileIds(remoteIds)
        } else {
            mergeProfiles(local, remote, userId)
        }
    }.isSuccess

    private fun pullProfilesFromCloud(userId: String) {
        launchForUser(userId) { if (resolveProfiles(it)) syncVersion++ }
    }

    private suspend fun syncLibrary(userId: String, profileId: String) {
        val c = cacheManager
        syncIds(LibraryTable.Favorites, userId, profileId, { c.loadFavoriteIds(profileId) }, c.loadLastSyncedFavoriteIds(profileId)) {
            c.saveFavoriteIds(it, profileId)
            c.saveLastSyncedFavoriteIds(it, profileId)
        }
        syncIds(LibraryTable.WatchLater, userId, profileId, { c.loadWatchLaterIds(profileId) }, c.loadLastSyncedWatchLaterIds(profileId)) {
            c.saveWatchLaterIds(it, profileId)
            c.saveLastSyncedWatchLaterIds(it, profileId)
        }
        syncWatchProgress(userId, profileId)
    }

    /**
     * Three-way merge of an id set against the last-synced baseline: an id added on either side
     * is kept, an id that either side dropped since the last sync goes.
     */
    private suspend fun syncIds(
        table: LibraryTable,
        userId: String,
        profileId: String,
        loadLocal: () -> Set<String>,
        synced: Set<String>,
        save: (Set<String>) -> Unit,
    ) {
        val local = loadLocal()
        val remote = cloud.fetchIds(table, userId, profileId)
        val merged = (local intersect remote) + (local - synced) + (remote - synced)
        for (id in merged - remote) cloud.upsertId(table, id, userId, profileId)
        for (id in remote - merged) cloud.deleteId(table, id, userId, profileId)
        // Changes made locally while the cloud answered are kept.
        val now = loadLocal()
        save(merged + (now - local) - (local - now))
    }

    private suspend fun syncWatchProgress(userId: String, profileId: String) {
        val local = cacheManager.loadWatchProgress(profileId)
        val synced = cacheManager.loadLastSyncedWatchProgressIds(profileId)
        val remote = cloud.fetchWatchProgress(userId, profileId)
        val localIds = local.map { it.id }.toSet()
        val remoteIds = remote.map { it.id }.toSet()
        // As for the id sets: an entry dropped on one side since the last sync goes on both.
        val merged = SyncMerge.mergeById(
            local.filter { it.id in remoteIds || it.id !in synced },
            remote.filter { it.id in localIds || it.id !in synced },
            { it.id },
            { it.updatedAt },
        )
        val mergedIds = merged.map { it.id }.toSet()
        cloud.upsertWatchProgress(merged - remote.toSet(), userId, profileId)
        for (id in remoteIds - mergedIds) cloud.deleteWatchProgress(id, userId, profileId)
        cacheManager.replaceWatchProgress(merged, profileId)
        cacheManager.saveLastSyncedWatchProgressIds(mergedIds, profileId)
    }

    // Merges local and remote profiles by id using updatedAt, pushes the result to the cloud,
    // applies it locally and records the synced ids.
    private suspend inline fun mergeProfiles(
        local: List<Profile>,
        remote: List<Profile>,
        userId: String
    ) {
        val merged = SyncMerge.mergeById(local, remote, { it.id }, { it.updatedAt })
        // The cloud push precedes the local apply. If it throws, local profiles and the synced-id
        // record stay unchanged.
        cloud.upsertProfiles(merged, userId)
        profiles.applyMerged(merged)
        profiles.saveLastSyncedProfileIds(merged.map { it.id }.toSet())
    }

    // Resolves profiles for [userId] and returns the outcome.
    private suspend inline fun profilesOk(userId: String): Boolean = resolveProfiles(userId)

    // Syncs the sources of [userId].
    private suspend inline fun sources(userId: String) = syncSources(userId)

    // ---- Write-through hooks (signed in only; a later full sync carries what fails) ----

    override fun pushFavorite(contentId: String, isFavorite: Boolean, profileId: String) {
        forSignedInUser { pushFavorite(it, isFavorite, contentId, profileId) }
    }

    override fun pushWatchLater(contentId: String, isWatchLater: Boolean, profileId: String) {
        forSignedInUser { pushWatchLater(it, isWatchLater, contentId, profileId) }
    }

    override fun pushWatchProgress(progress: WatchProgress, profileId: String) {
        forSignedInUser {
            cloud.upsertWatchProgress(listOf(progress), it, profileId)
            cacheManager.saveLastSyncedWatchProgressIds(
                cacheManager.loadLastSyncedWatchProgressIds(profileId) + progress.id,
                profileId,
            )
        }
    }

    override fun deleteWatchProgress(id: String, profileId: String) {
        forSignedInUser {
            cloud.deleteWatchProgress(id, it, profileId)
            cacheManager.saveLastSyncedWatchProgressIds(
                cacheManager.loadLastSyncedWatchProgressIds(profileId) - id,
                profileId,
            )
        }
    }

    override fun pushProfile(profile: Profile) {
        forSignedInUser {
            cloud.upsertProfiles(listOf(profile), it)
            profiles.saveLastSyncedProfileIds(profiles.loadLastSyncedProfileIds() + profile.id)
        }
    }

    override fun deleteProfile(id: String) {
        forSignedInUser { cloud.deleteProfileCascade(id, it) }
    }

    private fun forSignedInUser(block: suspend (uid: String) -> Unit) {
        session?.userId?.let { launchForUser(it, block) }
    }

    // Adds the item's (content_id, profile_id) pair to the cloud library when favoriting, or
    // removes it when unfavoriting. The last-synced snapshot is updated only after the cloud call.
    private suspend inline fun pushFavorite(
        userId: String,
        isFavorite: Boolean,
        contentId: String,
        profileId: String
    ) {
        if (isFavorite) cloud.upsertId(LibraryTable.Favorites, contentId, userId, profileId)
        else cloud.deleteId(LibraryTable.Favorites, contentId, userId, profileId)
        // This runs only if the cloud call above returns normally. If it throws, the last-synced
        // favorite ids stay unchanged.
        val snap = cacheManager.loadLastSyncedFavoriteIds(profileId)
        cacheManager.saveLastSyncedFavoriteIds(
            if (isFavorite) snap + contentId else snap - contentId,
            profileId
        )
    }

    // Adds the item's (content_id, profile_id) pair to the cloud library when queuing, or
    // removes it when unqueuing.
    private suspend inline fun pushWatchLater(
        userId: String,
        isWatchLater: Boolean,
        contentId: String,
        profileId: String
    ) {
        if (isWatchLater) cloud.upsertId(LibraryTable.WatchLater, contentId, userId, profileId)
        else cloud.deleteId(LibraryTable.WatchLater, contentId, userId, profileId)
        // This runs only after the cloud call returns. A throw there leaves the last-synced
        // watch-later ids as they were.
        val snap = cacheManager.loadLastSyncedWatchLaterIds(profileId)
        cacheManager.saveLastSyncedWatchLaterIds(
            if (isWatchLater) snap + contentId else snap - contentId,
            profileId
        )
    }

    // Launches a per-user sync block on the coordinator's scope. Returns immediately.
    private fun launchForUser(
        userId: String,
        block: suspend (uid: String) -> Unit
    ) = launch {
        // The launched job captures userId, so block always receives the id this call was given.
        authAction { block(userId) }
    }

    // Hands [block] to the coordinator as a fire-and-forget network action.
    private suspend inline fun authAction(crossinline block: suspend () -> Unit) =
        launchWhenAuthenticatedOnline { block() }

    /**
     * Runs [block] if still signed in, one cloud action at a time; a failure is dropped, the next
     * full sync carries the change.
     */
    private suspend fun launchWhenAuthenticatedOnline(block: suspend () -> Unit) {
        cloudLock.withLock {
            if (session != null) detached { block() }
        }
    }

    // ---- Devices ----

    private suspend fun startDeviceSession() {
        val userId = session?.userId ?: return
        val now = clock.now()
        runCatching {
            val known = cloud.fetchDevice(device.id, userId)
            // Revoked elsewhere while this app was closed: it stays signed out. Signing in here
            // again clears the revocation.
            if (known?.isRevoked == true && !freshSignIn) {
                launch { handleRemoteRevocation(userId) }
                return
            }
            cloud.upsertDevice(
                SyncedDevice(device.id, device.name, device.platform, now, known?.createdAt ?: now),
                userId,
            )
        }
        currentDeviceId = device.id
        refreshDevices()
        followAccount(userId)
    }

    suspend fun refreshDevices() {
        val userId = session?.userId ?: return
        isLoadingDevices = true
        try {
            devices = cloud.fetchDevices(userId)
            devicesError = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            devicesError = DevicesError.LoadFailed
        } finally {
            isLoadingDevices = false
        }
    }

    /** Disconnects another device of the account; it signs itself out when it learns of it. */
    suspend fun revokeDevice(device: SyncedDevice) {
        val userId = session?.userId ?: return
        try {
            cloud.revokeDevice(device.id, userId)
            devicesError = null
            devices = devices.filterNot { it.id == device.id }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            devicesError = DevicesError.RevokeFailed
        }
    }

    /** This device was revoked from another one: it signs out and goes back to its own data. */
    suspend fun handleRemoteRevocation(userId: String) {
        if (session?.userId == userId) endSession(resetToManual = true, removeDevice = false)
    }

    suspend fun runCatchingFetchDevice(cloud: CloudSyncBackend, deviceId: String, userId: String): SyncedDevice? =
        runCatching { cloud.fetchDevice(deviceId, userId) }.getOrElse { SyncCoordinatorNullAction() }

    /** Follows the account's profiles, devices and subscription while signed in. */
    private fun followAccount(userId: String) {
        accountJobs.forEach { it.cancel() }
        accountJobs = listOf(
            follow(RealtimeTable.Profiles, userId, ProfilesPullCollector(this, userId)),
            follow(RealtimeTable.Devices, userId, DeviceSessionCollector(this, userId)),
            follow(RealtimeTable.Subscriptions, userId, SubscriptionLoadCollector(this)),
            launch {
                while (true) {
                    delay(SUBSCRIPTION_REFRESH_MILLIS)
                    loadSubscription()
                }
            },
        )
    }

    private fun follow(table: RealtimeTable, userId: String, collector: FlowCollector<Unit>) = launch {
        // A dropped channel only stops live updates; the next sync catches up.
        runCatching { cloud.changes(table, userId).collect(collector) }
    }

    // ---- Subscription ----

    /**
     * Loads the account's subscription. A cached one of this user is trusted for
     * [SUBSCRIPTION_CACHE_VALIDITY] and fetched again once older than the refresh interval,
     * or always with [force].
     */
    suspend fun loadSubscription(force: Boolean = false) {
        val userId = session?.userId ?: return
        val cached = cacheManager.loadProSubscription()
            ?.takeIf { it.userId == userId && clock.now() - it.checkedAt < SUBSCRIPTION_CACHE_VALIDITY }
        if (cached != null) applySubscription(cached.subscription)
        if (!force && cached != null && clock.now() - cached.checkedAt < SUBSCRIPTION_REFRESH_MILLIS.milliseconds) return
        isRefreshingSubscription = true
        try {
            val fresh = cloud.fetchSubscription(userId)
            cacheManager.saveProSubscription(CachedProSubscription(userId, fresh, clock.now()))
            if (session?.userId == userId) applySubscription(fresh)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Unreachable: a trusted cache stays in force, else the account counts as free.
        } finally {
            isRefreshingSubscription = false
        }
    }

    suspend fun reloadSubscription() = loadSubscription(force = true)

    fun refreshSubscription() {
        launch { loadSubscription(force = true) }
    }

    private fun applySubscription(value: ProSubscription?) {
        subscription = value
        expiryJob?.cancel()
        val expiresAt = value?.expiresAt ?: return
        if (!value.isActive(clock.now())) return
        expiryJob = launch { ExpiryCheck(expiresAt - clock.now(), this@SyncCoordinator).run() }
    }

    private class SessionCollector(private val coordinator: SyncCoordinator) :
        FlowCollector<AuthSession?> {
        override suspend fun emit(session: AuthSession?) {
            val wasSignedIn = coordinator.session != null
            coordinator.session = session
            // Setup runs only on the signed-out to signed-in change; later non-null sessions just
            // replace the stored one.
            if (session != null && !wasSignedIn) {
                // The offline snapshot is taken before any account data is applied.
                coordinator.captureOfflineSnapshotBeforeCloudAuth()
                coordinator.useAccountProfiles()
                coordinator.adoptAccountLanguage()
                coordinator.loadSubscription()
                coordinator.performFullSync()
                coordinator.startDeviceSession()
            } else if (session == null && wasSignedIn) {
                coordinator.onSignedOut()
            }
        }
    }

    private class DeviceSessionCollector(
        private val coordinator: SyncCoordinator,
        private val userId: String
    ) : FlowCollector<Unit> {
        override suspend fun emit(value: Unit) {
            val remoteDevice = coordinator
                .runCatchingFetchDevice(coordinator.cloud, coordinator.device.id, userId)
            // A null remote device counts as not revoked, so devices are just refreshed.
            if (remoteDevice?.isRevoked == true) {
                coordinator.handleRemoteRevocation(userId)
            } else {
                coordinator.refreshDevices()
            }
        }
    }

    private class ProfilesPullCollector(
        private val coordinator: SyncCoordinator,
        private val userId: String
    ) : FlowCollector<Unit> {
        /**
         * Every emission triggers a pull; the emitted Unit carries no data.
         */
        override suspend fun emit(value: Unit) {
            coordinator.pullProfilesFromCloud(userId)
        }
    }

    private class SubscriptionLoadCollector(
        private val coordinator: SyncCoordinator
    ) : FlowCollector<Unit> {
        override suspend fun emit(value: Unit) {
            // Always passes true, unlike the sign-in load, which uses the default argument.
            coordinator.loadSubscription(true)
        }
    }

    /**
     * Waits until the expiry moment plus EXPIRY_GRACE, then re-checks the subscription.
     */
    private class ExpiryCheck(
        private val wait: Duration,
        private val coordinator: SyncCoordinator
    ) {
        suspend fun run() {
            delay(wait + EXPIRY_GRACE)
            coordinator.expiryTick++
            coordinator.refreshSubscription()
        }
    }
}

// Runs a sync block in its own job and captures its outcome, including failures, as a Result.
private suspend inline fun CoroutineScope.detached(crossinline block: suspend () -> Any?): Result<Any?> =
    withContext(SupervisorJob() + Dispatchers.Default) { runCatching { block() } }

// Default action that yields null.
private object SyncCoordinatorNullAction : () -> Nothing? {
    /**
     * The return type Nothing? allows only null, so this action can never yield a value.
     */
    override fun invoke(): Nothing? = null
}
