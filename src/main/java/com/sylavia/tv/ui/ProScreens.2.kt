package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sylavia.core.sync.BillingPlan
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSGradient
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction
import com.sylavia.presentation.LibraryList
import com.sylavia.presentation.ProCheckoutController
import com.sylavia.presentation.i18n.LocalStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun proUpgradeCardLambda3(state: MutableState<BillingPlan>) =
    state.value

private fun proUpgradeCardLambda6(state: MutableState<Boolean>) =
    state.value

private fun proUpgradeCardLambda7(state: MutableState<Boolean>, `it`: Boolean) {
    state.value = it
}

private fun proUpgradeCardLambda9(state: MutableState<Boolean>) =
    state.value

private fun proUpgradeCardLambda10(state: MutableState<Boolean>, `it`: Boolean) {
    state.value = it
}

private fun proUpgradeCardLambda39Lambda23Lambda22Lambda21Lambda20(plan: BillingPlan, state: MutableState<BillingPlan>) {
    proUpgradeCardLambda4(state, plan)
}

/**
 * Without in-app purchase, the selected plan goes to controller.start with an empty callback, and
 * neither state flag nor onPurchased is touched.
 */
private fun proUpgradeCardLambda39Lambda38Lambda34Lambda33(
    inAppPurchase: Boolean,
    controller: ProCheckoutController,
    scope: CoroutineScope,
    selectedPlan: MutableState<BillingPlan>,
    onPurchased: () -> Unit,
    checkoutInProgress: MutableState<Boolean>,
    lastPurchaseProcessed: MutableState<Boolean>
) {
    if (!inAppPurchase) {
        controller.start(proUpgradeCardLambda3(selectedPlan)) {}
        return
    }
    // The purchase call suspends, so it runs in a coroutine on the given scope rather than
    // blocking the caller.
    scope.launch {
        // Both flags are set before awaiting the purchase, so a previous success does not show
        // while a new checkout is open.
        checkoutInProgress.value = true
        lastPurchaseProcessed.value = false
        // The plan is read when the coroutine runs, not when the click handler was built.
        val result = controller.launchPlanPurchase(proUpgradeCardLambda3(selectedPlan))
        // Cleared whether the purchase succeeded or not.
        proUpgradeCardLambda7(checkoutInProgress, false)
        // onPurchased runs only on a true result, after the processed flag is set.
        if (result) {
            proUpgradeCardLambda10(lastPurchaseProcessed, true)
            onPurchased()
        }
    }
}

@Composable
fun SidebarProCard(onUpgrade: () -> Unit, modifier: Modifier = Modifier) {
    val strings = LocalStrings.current
    val interaction = rememberDSInteraction()
    val focused = interaction.isHovering
    val shape = RoundedCornerShape(DSRadius.card)
    // Clip comes before background so the fill follows the rounded shape. Clickable comes before
    // padding so the padded area also responds.
    val cardModifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
              if (focused) Color.White.copy(alpha = 0.08f) else DSColor.surfaceCard
            )
            .border(
              if (focused) 2.dp else 1.dp,
              if (focused) DSColor.accentStart else DSColor.borderSubtle,
              shape
            )
            .dsClickable(interaction.source, onClick = onUpgrade)
            .padding(16.dp)
    Column(modifier = cardModifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment =
                Alignment.CenterVertically) {
            DSIcon(ZoltIcons.Sparkle,
                    15.0f,
                    DSGradient.accent)
            DSText(
                    text = strings.proTitle,
                    font = DSFont.bodySemibold,
                    maxLines = 1)
        }
        DSText(
                text = strings.proUpgradeSubtitle,
                font = DSFont.footnote,
                color = DSColor.textSecondary,
                maxLines = 3)
        DSText(text = strings.proUpgrade,
                font = DSFont.bodySemibold,
                color = DSColor.accentStart,
                maxLines = 1,
                modifier = Modifier.padding(top = 4.dp))
    }
}

/** 목록이 가득 차 새 항목을 못 넣을 때 띄우는 안내 모달. */
@Composable
fun ListFullCard(list: LibraryList, onClose: () -> Unit) {
    val strings = LocalStrings.current
    Column(
      modifier =
        Modifier.width(380.dp)
            .clip(RoundedCornerShape(DSRadius.modal))
            .background(DSColor.surfaceSidebar)
            .border(1.dp, DSColor.borderSubtle, RoundedCornerShape(DSRadius.modal))
            .padding(28.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        DSText(strings.listFullTitle, font = DSFont.bodySemibold)
        DSText(
                text =
                if (list == LibraryList.Favorites) strings.favoritesFull else strings.watchLaterFull,
                font = DSFont.body,
                color = DSColor.textSecondary,
        )
        TvButton(label = strings.ok, onClick = onClose)
    }
}
