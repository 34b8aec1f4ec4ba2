package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextDecoration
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
import com.sylavia.presentation.ProPricing
import com.sylavia.presentation.i18n.Strings

// One selectable plan row with its price and status text.
@Composable
private fun PlanCard(
    plan: BillingPlan,
    selected: Boolean,
    isCurrent: Boolean,
    isTrial: Boolean,
    price: String,
    strings: Strings,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(DSRadius.input)
    val planInteraction = rememberDSInteraction()
    // These expressions name every BillingPlan case with no else branch. A new plan value will not
    // compile until it gets a branch in both.
    val planName = when (plan) {
        BillingPlan.Monthly -> strings.proPlanMonthly
        BillingPlan.Yearly -> strings.proPlanYearly
        BillingPlan.Lifetime -> strings.proPlanLifetime
    }
    val planPaced = when (plan) {
        BillingPlan.Monthly -> strings.proPerMonth
        BillingPlan.Yearly -> strings.proPerYear
        BillingPlan.Lifetime -> strings.proOneTime
    }
    // Clip comes before background so the fill follows the rounded shape. Padding comes last so it
    // sits inside the border and click area. The current plan is dimmed and not clickable, so
    // onClick never fires for it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(DSColor.surfaceInput.copy(alpha = if (selected) 1f else 0.5f))
            .border(
                width = if (selected) 1.5.dp else 1.dp,
                color = if (selected) DSColor.textTertiary else DSColor.borderSubtle,
                shape = shape,
            )
            .alpha(if (isCurrent) 0.55f else 1f)
            .dsClickable(planInteraction.source, enabled = !isCurrent, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selected) {
            DSIcon(ZoltIcons.checkmarkCircleFill, size = 16f, tint = DSColor.accentStart)
        } else {
            // The empty ring stands in for the checkmark so unselected rows keep the same layout.
            Box(Modifier.size(20.dp).border(1.5.dp, DSColor.textQuaternary, CircleShape))
        }

        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                DSText(planName, style = DSFont.bodyMedium)
                if (plan == BillingPlan.Yearly) {
                    DSText(
                        "−${ProPricing.yearlySavingPercent}%",
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(DSGradient.accent)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        style = DSFont.caption2,
                        color = DSColor.accentForeground,
                    )
                }
            }
            when {
                // Order matters: the current plan always shows its label, Lifetime shows its
                // one-time label here because the price column omits it, and the trial note
                // appears only on a non-current Monthly or Yearly plan. Otherwise no subtitle is
                // drawn.
                isCurrent -> DSText(strings.proCurrentPlan, style = DSFont.footnote, color = DSColor.textSecondary)
                plan == BillingPlan.Lifetime -> DSText(planPaced, style = DSFont.footnote, color = DSColor.textTertiary)
                isTrial -> DSText(strings.proTrialShort, style = DSFont.footnote, color = DSColor.accentStart)
            }
        }

        Column(horizontalAlignment = Alignment.End) {
            // Only Yearly gets the struck-through comparison price, pairing with the saving badge.
            if (plan == BillingPlan.Yearly) {
                DSText(
                    ProPricing.yearlyAtMonthlyRate(price),
                    style = DSFont.footnote.copy(textDecoration = TextDecoration.LineThrough),
                    color = DSColor.textQuaternary,
                )
            }
            DSText(ProPricing.formatted(plan, price), style = DSFont.sectionTitle)
            // Lifetime has no recurring period; its one-time label is already shown in the
            // subtitle.
            if (plan != BillingPlan.Lifetime) {
                DSText(planPaced, style = DSFont.footnote, color = DSColor.textTertiary)
            }
        }
    }
}
