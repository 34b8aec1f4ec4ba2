package com.sylavia.tv.ui

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class SeriesSeeAllFocus(
    val onSeeAll: (() -> Unit)?,
    val seeAll: FocusRequester,
) : Function1<FocusProperties, Unit> {
    override fun invoke(props: FocusProperties) {
        // Without a see-all action, moving up keeps the default focus target.
        if (onSeeAll != null) props.up = seeAll
    }
}
