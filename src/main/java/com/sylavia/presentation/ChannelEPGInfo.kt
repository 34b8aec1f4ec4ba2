package com.sylavia.presentation

import com.sylavia.core.model.EPGProgram

/**
 * Both slots are nullable; a channel may carry either one, both or neither.
 */
data class ChannelEPGInfo(
    val current: EPGProgram?,
    val next: EPGProgram?,
) {
    /** Whether there is anything to show. */
    val hasProgram: Boolean get() = current != null || next != null
}
