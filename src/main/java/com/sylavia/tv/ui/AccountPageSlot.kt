package com.sylavia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sylavia.core.sync.QRLoginRole
import com.sylavia.presentation.SyncCoordinator
import com.sylavia.tv.TvState

/**
 * Hosts the account page. QR scanning opens the QR modal as approver, and entitlement opens the
 * Pro modal with no reason.
 */
class AccountPageSlot(
    private val sync: SyncCoordinator,
    private val appState: TvState,
    private val modal: MutableState<MainModal>,
) {
    @Composable
    fun Content() {
        AccountPage(
            sync = sync,
            httpClient = appState.env.httpClient,
            onEntitlement = { modal.value = MainModal.Pro(null) },
            onScanQR = { modal.value = MainModal.Qr(QRLoginRole.Approver) },
        )
    }
}
