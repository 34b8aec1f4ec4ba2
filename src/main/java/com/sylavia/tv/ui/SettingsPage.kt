package com.sylavia.tv.ui

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.sylavia.android.platform.AppRelaunch
import com.sylavia.core.cache.AppReset
import com.sylavia.core.cache.FileStorage
import com.sylavia.core.model.IPTVSource
import com.sylavia.core.network.SourceTester
import com.sylavia.presentation.MainViewModel
import com.sylavia.tv.TvState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reset for the TV app: sign out (bounded so a hang can't block it), request the reset
 * via [AppReset], then relaunch the app.
 */
internal suspend fun resetApp(appState: TvState, context: Context) {
    // The reset goes on after 8 seconds whether or not sign-out finished; the null result is
    // ignored.
    withTimeoutOrNull(8_000) { appState.env.sync.signOutForReset() }
    // Storage must be a FileStorage, or this cast throws before the relaunch.
    AppReset.request(appState.env.storage as FileStorage)
    AppRelaunch.now(context)
}

/**
 * Probes one IPTV source and stores the outcome into [testStates] under [source]'s id.
 */
@Suppress("TooGenericExceptionCaught") // cancellation is rethrown; any other failure is logged and stored
internal suspend fun runSourceTest(
    testStates: SnapshotStateMap<String, SourceTestState>,
    source: IPTVSource,
    viewModel: MainViewModel,
    appState: TvState,
) {
    testStates[source.id] = try {
        SourceTestState.Success(
            SourceTester.test(source.account, viewModel.userAgent, appState.env.httpClient),
        )
    } catch (cancel: CancellationException) {
        // Cancellation is itself an Exception, so without this the catch below would record a
        // cancelled test as a Failure and swallow the cancellation.
        throw cancel
    } catch (error: Exception) {
        appendSourceTestLog(source, error)
        SourceTestState.Failure(error)
    }
}
