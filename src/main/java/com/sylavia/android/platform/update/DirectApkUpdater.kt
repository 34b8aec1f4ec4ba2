package com.sylavia.android.platform.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Implémentation « sideload » : interroge un flux statique, télécharge l'APK
 * (dans `cacheDir/updates/`), en vérifie la taille et l'empreinte SHA-256,
 * puis lance l'installateur système via FileProvider.
 */
class DirectApkUpdater(
    context: Context,
    private val http: HttpClient,
    private val feedUrl: String,
    override val currentVersion: String,
    private val currentVersionCode: Int,
    private val log: (String) -> Unit,
) : ApkUpdater {

    /**
     * An empty feed URL turns every entry point into a no-op.
     */
    override val isSupported: Boolean = feedUrl.isNotEmpty()

    private val statusHolder = mutableStateOf<ApkUpdateState>(ApkUpdateState.Idle)
    private val dismissedVersionHolder = mutableStateOf<String?>(null)

    override val state: ApkUpdateState
        get() = statusHolder.value

    override var dismissedVersion: String?
        get() = dismissedVersionHolder.value
        set(value) { dismissedVersionHolder.value = value }

    private fun setState(value: ApkUpdateState) { statusHolder.value = value }

    /**
     * The application context is kept so that this long-lived object never holds an Activity.
     */
    private val context = context.applicationContext
    private val updatesDir: File get() = File(context.cacheDir, "updates")

    // État interne : la version détectée et l'APK prêt à poser.
    private var pending: ApkRelease? = null
    private var readyFile: File? = null

    // Un seul contrôle ou téléchargement à la fois.
    private val mutex = Mutex()
    private var openingCheck: Job? = null

    // Portée interne pour les actions lancées par l'utilisateur (télécharger /
    // contrôler), indépendante de la portée de l'appelant.
    private val workScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun start(scope: CoroutineScope) {
        if (!isSupported) return
        // Contrôle périodique : toutes les 6 h tant que l'application reste ouverte.
        scope.launch {
            while (isActive) {
                delay(CHECK_INTERVAL_MILLIS)
                // On ne touche à rien si un téléchargement est déjà en cours
                // ou si un APK attend d'être installé.
                val busy = state is ApkUpdateState.Downloading || state is ApkUpdateState.Ready
                if (!busy) runCheck(manual = false)
            }
        }
    }

    override fun onAppOpened(scope: CoroutineScope) {
        if (!isSupported) return
        // On efface le « Plus tard » mémorisé, puis on contrôle après un court délai.
        dismissedVersion = null
        // Opening the app twice within the delay leaves only one pending check.
        openingCheck?.cancel()
        openingCheck = scope.launch {
            delay(START_DELAY_MILLIS)
            val busy = state is ApkUpdateState.Downloading || state is ApkUpdateState.Ready
            if (!busy) runCheck(manual = false)
        }
    }

    override fun checkNow() {
        if (!isSupported) return
        if (state is ApkUpdateState.Checking || state is ApkUpdateState.Downloading) return
        // Contrôle manuel : on oublie un éventuel « Plus tard » pour que, s'il
        // y a une version plus récente, elle soit de nouveau proposée.
        dismissedVersion = null
        workScope.launch { runCheck(manual = true) }
    }

    /**
     * Interroge le flux et, si une version plus récente est proposée, la signale
     * (ou la tient prête si son APK est déjà sur le disque et intègre).
     */
    private suspend fun runCheck(manual: Boolean): Unit = mutex.withLock {
        try {
            if (manual) setState(ApkUpdateState.Checking)
            // A null result here means the timeout fired, and it becomes an error. Reading the
            // body is not covered by this timeout.
            val response = withTimeoutOrNull(FEED_TIMEOUT_MILLIS) {
                withContext(Dispatchers.IO) {
                    http.request(feedUrl) { method = HttpMethod.Get }
                }
            } ?: error("flux : délai dépassé")
            if (!response.status.isSuccess()) error("flux ${response.status.value}")
            val release = ApkRelease.parse(response.bodyAsText()) ?: error("flux illisible")

            if (release.versionCode > currentVersionCode) {
                pending = release
                // Si l'APK est déjà sur le disque et intègre, on passe
                // directement à « Ready ».
                val file = fileIn(updatesDir, release.file)
                val onDisk = withContext(Dispatchers.IO) {
                    file.isFile &&
                        file.length() == release.size &&
                        file.sha256() == release.sha256
                }
                // A verified APK left from an earlier run is reused without downloading it again.
                if (onDisk) {
                    readyFile = file
                    setState(ApkUpdateState.Ready(release.versionName))
                } else {
                    setState(ApkUpdateState.Available(release.versionName))
                }
            } else if (manual || state is ApkUpdateState.Checking) {
                setState(ApkUpdateState.UpToDate)
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            log("mise à jour : ${e.message}")
            if (manual) setState(ApkUpdateState.Failed)
        } finally {
            // Un contrôle interrompu ne doit pas rester bloqué sur « Checking ».
            if (state is ApkUpdateState.Checking) {
                setState(ApkUpdateState.Failed)
            }
        }
    }

    /** Télécharge l'APK proposé, vérifie son empreinte, le tient prêt. */
    override fun download() {
        // Nothing happens until a check has found a newer release.
        val release = pending ?: return
        if (state is ApkUpdateState.Downloading) return
        workScope.launch {
            try {
                mutex.withLock { downloadAndVerify(release) }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (e: Exception) {
                log("mise à jour : ${e.message}")
                setState(ApkUpdateState.Failed)
            }
        }
    }

    /** Garantit que l'APK de [release] est dans [updatesDir] et intègre. */
    private suspend fun downloadAndVerify(release: ApkRelease) {
        setState(ApkUpdateState.Downloading(release.versionName, 0f))
        val dir = updatesDir.apply { mkdirs() }
        val apkFile = fileIn(dir, release.file)
        // Le cache se nettoie de lui-même : avant d'enregistrer un nouvel APK,
        // on supprime tout autre fichier (anciennes versions, reliquats de
        // téléchargement interrompu).
        withContext(Dispatchers.IO) {
            // Everything but the target APK is deleted, including an earlier "<name>.partial", so
            // every download restarts from byte zero.
            dir.listFiles()?.forEach { if (it.name != apkFile.name) it.delete() }
        }
        // Bytes go to a ".partial" file so that the final name only ever holds an APK that passed
        // the size and SHA-256 check.
        val partial = File(apkFile.parentFile, "${apkFile.name}.partial")
        val digest = MessageDigest.getInstance("SHA-256")

        withContext(Dispatchers.IO) {
            // The APK sits beside the feed: a feed at ".../stable/feed.json" and file "z-2.apk"
            // give ".../stable/z-2.apk".
            val url = feedUrl.substringBeforeLast('/') + "/" + release.file
            http.prepareRequest(url) { method = HttpMethod.Get }.execute { response ->
                if (!response.status.isSuccess()) error("APK ${response.status.value}")
                val input = response.bodyAsChannel()
                val buffer = ByteArray(64 * 1024)
                var received = 0L
                var lastProgress = -1
                partial.outputStream().use { out ->
                    while (true) {
                        val read = input.readAvailable(buffer)
                        // A negative count marks the end of the channel, and zero means no bytes
                        // yet, so the loop reads again.
                        if (read < 0) break
                        if (read == 0) continue
                        digest.update(buffer, 0, read)
                        out.write(buffer, 0, read)
                        received += read
                        // Example: 30 MiB received of 120 MiB gives 25. The cap holds the bar at
                        // 100 if more bytes arrive than announced, and a size of 0 keeps it at 0
                        // instead of dividing by zero.
                        val pct = if (release.size > 0) {
                            ((received * 100) / release.size).toInt().coerceAtMost(100)
                        } else {
                            0
                        }
                        // State is posted only when the whole percentage changes, so at most 101
                        // updates per download rather than one per chunk.
                        if (pct != lastProgress) {
                            lastProgress = pct
                            // The state is Compose state, so it is written from the main thread
                            // even while the loop runs on IO.
                            withContext(Dispatchers.Main) {
                                setState(ApkUpdateState.Downloading(release.versionName, pct / 100f))
                            }
                        }
                    }
                }
            }
        }

        val target = withContext(Dispatchers.IO) {
            // Signature d'intégrité : on ne pose jamais un APK que l'on n'a pas
            // pu vérifier contre le flux (taille et SHA-256).
            val ok = partial.length() == release.size &&
                digest.digest().toHex() == release.sha256
            if (ok) {
                val dest = apkFile
                // An existing file is removed first so that it cannot make renameTo fail.
                dest.delete()
                if (!partial.renameTo(dest)) error("impossible de finaliser ${dest.name}")
                dest
            } else {
                partial.delete()
                error("APK ${release.versionName} corrompu (taille ou SHA-256)")
            }
        }
        readyFile = target
        setState(ApkUpdateState.Ready(release.versionName))
    }

    /**
     * APK prêt : ouvre l'installateur système (APK via FileProvider), ou le
     * réglage « sources inconnues » si l'autorisation manque.
     */
    override fun install() {
        val apk = readyFile ?: return
        val version = pending?.versionName ?: return
        // Without the permission, the settings screen is opened and install() must be called again
        // once the user returns.
        if (!context.packageManager.canRequestPackageInstalls()) {
            setState(ApkUpdateState.NeedsPermission(version))
            runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }.onFailure { log("mise à jour : réglage « sources inconnues » introuvable (${it.message})") }
            return
        }
        // Once permission is granted, the state goes back from NeedsPermission to Ready.
        setState(ApkUpdateState.Ready(version))
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.updates",
            apk,
        )
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }.onFailure { log("mise à jour : installeur introuvable (${it.message})") }
    }

    /** Fichier [name] directement dans [dir] ; refuse tout nom qui en sortirait. */
    private fun fileIn(dir: File, name: String): File {
        val base = dir.canonicalFile
        val file = File(base, name).canonicalFile
        // Canonical paths resolve "..", so a name that climbs out of the folder or points into a
        // subfolder (such as "a/b.apk", whose parent is updates/a) is rejected.
        if (file.parentFile != base) error("nom de fichier invalide : $name")
        return file
    }

    private companion object {
        const val START_DELAY_MILLIS = 20_000L
        /**
         * 6 × 60 × 60,000 = 21,600,000 ms, which is 6 hours.
         */
        const val CHECK_INTERVAL_MILLIS = 6 * 60 * 60_000L
        private const val FEED_TIMEOUT_MILLIS = 20_000L
    }
}

/**
 * Two uppercase hex digits per byte, so a 32-byte SHA-256 becomes 64 characters.
 */
private fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it) }

private fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buffer = ByteArray(65536)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
    }
    return digest.digest().toHex()
}
