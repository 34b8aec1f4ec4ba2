package com.sylavia.tv.ui

import com.sylavia.presentation.PlayerRequest
import com.sylavia.tv.TvState

/**
 * Function object forwarding each player request to the TV state.
 */
class OpenPlayerFunction(private val receiver: TvState) : (PlayerRequest) -> Unit {
    override fun invoke(request: PlayerRequest) {
        receiver.openPlayer(request)
    }
}
