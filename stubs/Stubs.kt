// Entry of the stand-ins in stubs/: starts every outside server the app talks to on free ports of
// 127.0.0.1, points the app's settings (Java system properties) at them, and hands back their URLs.
package com.sylavia.stubs

import com.sylavia.core.network.TMDBConfig

/** The running stand-ins (one per JVM): their base URLs and the objects a run can inspect. */
class Stubs private constructor() {
    val iptv = IptvStub()
    val tmdb = TmdbStub(TMDBConfig.API_KEY)
    val doh = DohStub()
    val supabase = SupabaseStub(anonKey = "stub-anon-key")
    val account = AccountStub(supabase)
    val updates = UpdateFeedStub()

    /** Xtream host and M3U server: type it as the source's server (`http://127.0.0.1:port`). */
    val iptvUrl = startServer(iptv::module).second
    val tmdbUrl = startServer(tmdb::module).second
    val dohUrl = startServer(doh::module).second
    val supabaseUrl = startServer(supabase::module).second
    val accountUrl = startServer(account::module).second
    val updatesUrl = startServer(updates::module).second

    /** Every setting (Java system property) and the value that points it at these stand-ins. */
    val settings: Map<String, String> = mapOf(
        "sylavia.tmdb.api" to "$tmdbUrl/3/",
        "sylavia.tmdb.images" to "$tmdbUrl/t/p/",
        "sylavia.doh.endpoints" to "$dohUrl/dns-query",
        "sylavia.qr.api" to accountUrl,
        "sylavia.billing.api" to accountUrl,
        "sylavia.account.pages" to account.pagesUrl,
        "sylavia.updates.feed" to "$updatesUrl/updates/android-tv/latest.json",
        "sylavia.supabase.url" to supabaseUrl,
        "sylavia.supabase.key" to supabase.anonKey,
    )

    /** The M3U playlist of an Xtream user of stubs/data/users.json. */
    fun playlistUrl(username: String, password: String) = "$iptvUrl/get.php?username=$username&password=$password&type=m3u_plus&output=ts"

    companion object {
        private var running: Stubs? = null

        /** Starts the stand-ins once per JVM and (re)sets every setting to them. */
        @Synchronized
        fun start(): Stubs = (running ?: Stubs().also { running = it }).also { stubs ->
            stubs.settings.forEach { (key, value) -> System.setProperty(key, value) }
        }
    }
}
