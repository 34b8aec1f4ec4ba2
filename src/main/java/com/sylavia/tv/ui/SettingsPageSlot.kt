package com.sylavia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sylavia.core.model.IPTVSource
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.SyncCoordinator
import com.sylavia.tv.TvEnvironment
import com.sylavia.tv.TvState
import kotlinx.coroutines.CoroutineScope

/**
 * Hosts the settings page, routing its callbacks into the shared modal state.
 */
class SettingsPageSlot(
    private val appState: TvState,
    private val viewModel: MainViewModel,
    private val scope: CoroutineScope,
    private val sync: SyncCoordinator,
    private val env: TvEnvironment,
    private val modal: MutableState<MainModal>,
) {
    @Composable
    fun Content() {
        SettingsPage(
            appState = appState,
            viewModel = viewModel,
            scope = scope,
            onUpdate = { modal.value = MainModal.Update },
            onEditSource = { source: IPTVSource? ->
                // Adding a further source without Pro opens the Pro prompt instead of the editor
                modal.value =
                    if (source == null && !sync.isPro && env.accountStore.loadSources().size >= 1) {
                        // A null source means adding; with at least one saved source and no Pro,
                        // the Pro prompt opens.
                        MainModal.Pro(ProReason.Sources)
                    } else {
                        // Editing an existing source reaches the editor regardless of Pro.
                        MainModal.SourceEditor(source)
                    }
            },
        )
    }
}
