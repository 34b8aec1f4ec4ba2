package com.sylavia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.sylavia.designsystem.components.DSIconButton
import com.sylavia.designsystem.components.DSProBadge
import com.sylavia.presentation.SyncCoordinator
import com.sylavia.presentation.i18n.LocalStrings
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant

@Composable
fun ProAccountAccessory(sync: SyncCoordinator, onUpgrade: () -> Unit) {
    val strings = LocalStrings.current
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Pro users see the badge in place of the upgrade button. The refresh button below appears
        // either way.
        if (sync.isPro) {
            DSProBadge()
        } else {
            TvButton(strings.proUpgrade, onUpgrade)
        }
        // Refresh is disabled while a subscription refresh is already running
        DSIconButton(
            onClick = { sync.refreshSubscription() },
            size = 30.dp,
            enabled = !sync.isRefreshingSubscription,
        ) {
            Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
        }
    }
}

/**
 * The calendar day comes from the device's default time zone, so the same instant can show
 * different dates on devices in different zones. The language tag only picks the locale for the
 * short date pattern.
 */
private fun formatShortDate(instant: Instant, languageCode: String): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
        .withLocale(Locale.forLanguageTag(languageCode))
        .format(instant.toJavaInstant().atZone(ZoneId.systemDefault()))
