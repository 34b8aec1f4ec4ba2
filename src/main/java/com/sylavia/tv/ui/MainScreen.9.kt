package com.sylavia.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.components.DSGradientProgressBar
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.i18n.LocalStrings
import kotlinx.coroutines.delay

@Composable
private fun InitialLoadingOverlay(model: MainViewModel, zoltSpinnerFrame: ImageBitmap?) {
    val s = LocalStrings.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DSColor.appBackground)
            .padding(40.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no frame, no image is drawn and the remaining items re-centre vertically.
        zoltSpinnerFrame?.let { frame ->
            Image(
                frame,
                contentDescription = null,
                modifier = Modifier
                    .size(34.dp),
            )
        }
        DSText(s.loadingCatalog, style = DSFont.bodyMedium)
        // Without a current loading stage, the default catalog text is shown.
        DSText(
            model.loadingStage?.let { s.loadingStage(it) } ?: s.loadingCatalogDefault,
            style = DSFont.footnote,
            color = DSColor.textTertiary,
        )
        // The percentage below truncates rather than rounds, so a progress of 0.426 reads "42 %"
        // and 0.999 reads "99 %".
        DSGradientProgressBar(model.loadingProgress.toFloat(), Modifier.width(280.dp), 5.dp)
        // Procenta loadingu (shrnuje progress bar).
        DSText("${(model.loadingProgress * 100).toInt()} %", style = DSFont.mono, color = DSColor.textQuaternary)
        // Pojistka: po 5 s loadingu signalizuj, že načítání může trvat déle.
        var showSlowHint by remember { mutableStateOf(false) }
        // Keyed on Unit, so the 5 s timer starts once when the overlay enters composition and
        // recomposition does not restart it. If the overlay leaves before then, the delay is
        // cancelled; on re-entry the hint resets to hidden and the wait starts over.
        LaunchedEffect(Unit) { delay(5_000); showSlowHint = true }
        if (showSlowHint) {
            DSText(
                s.loadingMayTakeMinutes,
                style = DSFont.footnote,
                color = DSColor.textTertiary,
            )
        }
    }
}
