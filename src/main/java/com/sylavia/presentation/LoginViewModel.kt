/*
 * Backs a login form for adding or editing an IPTV source, keeping every field as Compose state so
 * the UI recomposes on change. connect() checks the required fields, then dispatches on mode to
 * either an Xtream authentication or an M3U fetch-and-parse, turning failures into a LoginError.
 * Only a successful check reaches persist, which writes through AccountStore. When editing, init
 * prefills the fields from the given Account, and the passed sourceId makes the upsert replace
 * that source instead of adding one.
 */
package com.sylavia.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sylavia.core.cache.AccountStore
import com.sylavia.core.model.Account
import com.sylavia.core.model.AccountType
import com.sylavia.core.model.IPTVSource
import com.sylavia.core.network.M3UException
import com.sylavia.core.network.M3UParser
import com.sylavia.core.network.XtreamClient
import com.sylavia.core.network.XtreamException
import com.sylavia.presentation.i18n.LoginError
import io.ktor.client.HttpClient
import io.ktor.http.URLBuilder
import io.ktor.http.URLParserException
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid

/** Holds the login form state and drives both the Xtream and M3U connect flows. */
class LoginViewModel(
    private val accountStore: AccountStore,
    private val httpClient: HttpClient,
    private val userAgent: () -> String?,
    account: Account? = null,
    private val sourceId: String? = null, // source being edited, or null to add new
    existingName: String? = null,         // pre-filled name when editing
) {
    enum class Mode { Xtream, M3U }

    var mode by mutableStateOf(Mode.Xtream)
    var sourceName by mutableStateOf(existingName ?: "")
    var hostAndPort by mutableStateOf("")
    var username by mutableStateOf("")
    var password by mutableStateOf("")
    var m3uURL by mutableStateOf("")

    /**
     * Only connect() changes isConnecting and error, so the UI can read them but not set them.
     */
    var isConnecting by mutableStateOf(false)
        private set
    var error: LoginError? by mutableStateOf(null)
        private set

    init {
        if (account != null) {
            when (account.type) {
                AccountType.Xtream -> {
                    mode = Mode.Xtream
                    hostAndPort = "http://${account.host ?: ""}${account.port?.let { ":$it" } ?: ""}"
                    username = account.username ?: ""
                    password = account.password ?: ""
                }
                AccountType.M3U -> {
                    mode = Mode.M3U
                    m3uURL = account.m3uURL ?: ""
                }
            }
        }
    }

    /** True when all fields required by the current mode are filled in. */
    val canSubmit: Boolean
        get() = when (mode) {
            Mode.Xtream ->
                hostAndPort.isNotEmpty() && username.isNotEmpty() && password.isNotEmpty()
            // Here M3U only needs a non-empty URL; its syntax is checked later in connectM3U.
            Mode.M3U -> m3uURL.isNotEmpty()
        }

    /**
     * Runs the connect + validate flow; persists the source on success.
     * Returns the saved source, or null when validation/connection failed
     * (error is set and isConnecting is already cleared).
     */
    suspend fun connect(): IPTVSource? {
        // Clears the error first so a message from an earlier attempt does not stay visible during
        // a retry.
        error = null
        if (!canSubmit) {
            error = LoginError.MissingFields
            return null
        }
        isConnecting = true
        try {
            val account = when (mode) {
                Mode.Xtream -> connectXtream()
                Mode.M3U -> connectM3U()
            }
            if (account == null) return null // error already set
            return persist(account)
        } finally {
            isConnecting = false
        }
    }

    private suspend fun connectXtream(): Account? {
        // Bad host text fails before any network request is made.
        val (host, port) = parseHostAndPort(hostAndPort) ?: run {
            error = LoginError.InvalidHost
            return null
        }
        return try {
            val client = XtreamClient(
                host = host,
                port = port,
                username = username,
                password = password,
                userAgent = userAgent(),
                httpClient = httpClient,
            )
            // The return value is not used; reaching the next line means the server accepted the
            // credentials. The saved Account keeps the parsed host and port, not the raw input.
            client.authenticate()
            Account(type = AccountType.Xtream, host = host, port = port, username = username, password = password)
        } catch (e: XtreamException) {
            error = LoginError.Xtream(e.error)
            null
        } catch (e: CancellationException) {
            throw e // never swallow coroutine cancellation
        } catch (e: Exception) {
            error = LoginError.Unknown
            null
        }
    }

    private suspend fun connectM3U(): Account? {
        val url = m3uURL.trim()
        // Requires an explicit scheme followed by a non-blank remainder.
        if (!Regex("""^[A-Za-z][A-Za-z0-9+.\-]*://\S+$""").matches(url)) {
            error = LoginError.InvalidM3UUrl
            return null
        }
        return try {
            // The parsed playlist is thrown away; the fetch only proves the URL works. The stored
            // URL is the trimmed one.
            M3UParser.fetchAndParse(url, userAgent(), httpClient)
            Account(type = AccountType.M3U, m3uURL = url)
        } catch (e: M3UException) {
            error = LoginError.M3U(e.error)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = LoginError.Unknown
            null
        }
    }

    private fun persist(account: Account): IPTVSource {
        val trimmedName = sourceName.trim()
        // A blank or whitespace-only name falls back to a default built from the account.
        val name = trimmedName.ifEmpty { IPTVSource.defaultName(account) }
        // A new source gets a random uppercase UUID; an edited source keeps its id, so the upsert
        // overwrites it.
        return accountStore.upsertSource(
            id = sourceId ?: Uuid.random().toString().uppercase(),
            name = name,
            account = account,
        )
    }

    companion object {
        /**
         * Parses a user-typed host input into scheme-less host + port.
         *   "http://panel.example:8080" → ("panel.example", 8080)
         *   "panel.example"             → ("panel.example", 80)
         */
        fun parseHostAndPort(input: String): Pair<String, Int>? {
            val trimmed = input.trim()
            if (trimmed.isEmpty()) return null
            val withScheme = if ("://" in trimmed) trimmed else "http://$trimmed"
            return try {
                val url = URLBuilder(withScheme).build()
                if (url.host.isEmpty()) return null
                // Any input without an explicit port maps to 80, whatever its scheme. The scheme
                // itself is dropped from the result.
                val port = url.specifiedPort.takeIf { it > 0 } ?: 80
                url.host to port
            } catch (_: URLParserException) {
                null
            } catch (_: IllegalArgumentException) {
                null
            }
        }
    }
}
