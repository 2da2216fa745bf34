/*
 * Builds a modal bottom sheet that offers purchase options. It shows a headline that depends on
 * the trigger, three fixed value bullets, one card per entry in the file-private product list, and
 * a terms line. Tapping a card hands that card's product to onPurchase, and dismissing the sheet
 * calls onDismiss. The sheet keeps no purchase or visibility state of its own, so the caller
 * decides when it is composed. Labels and prices are fixed strings in this file, not values read
 * from a store at runtime.
 */
package com.calsafen.carverdict.ui.paywall

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsafen.carverdict.ui.theme.CarVerdictColors
import com.calsafen.carverdict.ui.theme.RadiusLg
import com.calsafen.carverdict.ui.theme.RadiusMd

/**
 * Paywall UI shell. Opens as a bottom sheet at every monetisation touch
 * point — second inspection, PDF export, history-card tap from the home
 * screen.
 *
 * Not blocking: the user can dismiss at any time.
 *
 * This sheet just shows the products + the value prop and yields a
 * [PaywallProduct] when the user taps a CTA.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaywallSheet(
    trigger: PaywallTrigger,
    onDismiss: () -> Unit,
    onPurchase: (PaywallProduct) -> Unit,
) {
    // Passing skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping half-open. That way the product cards further down can be reached without an extra
    // drag.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // onDismissRequest runs when the user swipes the sheet down or taps outside it. Whether the
    // sheet is shown at all depends on whether the caller keeps composing PaywallSheet, so
    // onDismiss is where the caller learns it should stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = RadiusLg, topEnd = RadiusLg),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // triggerCopy supplies this small label, and it is the only text on the sheet that
            // changes with the trigger. Every other line of copy below is the same for all four
            // triggers.
            Text(
                text = triggerCopy(trigger),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Don't buy the wrong car.",
                style = MaterialTheme.typography.displaySmall,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Get unlimited inspections, full history, and exportable PDF reports. One catch can save thousands.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(Modifier.height(20.dp))
            ValueBullet(
                title = "Unlimited inspections",
                body = "Walk every car you're considering. No per-scan paywall.",
            )
            ValueBullet(
                title = "Full history kept",
                body = "Every inspection saved, searchable, exportable as a PDF you can hand to a mechanic.",
            )
            ValueBullet(
                title = "Repair-cost intelligence",
                body = "Plain-English DTC translations with shop and DIY estimates.",
            )

            Spacer(Modifier.height(24.dp))
            // Draws one card per catalogue entry in list order, so the four products appear from
            // the single credit down to the yearly plan. Each lambda captures its own product, so
            // tapping the third card passes the monthly PaywallProduct to onPurchase.
            for (product in CarVerdictProducts) {
                ProductCard(
                    product = product,
                    onPurchase = { onPurchase(product) },
                )
                Spacer(Modifier.height(10.dp))
            }

            Spacer(Modifier.height(16.dp))
            Text(
                text = "Cancel anytime in Google Play subscriptions. No refund on consumable credits once used.",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Draws one value line: a small teal dot in a fixed 20dp column, with a bold title and muted body
 * text beside it. The 8dp spacer above the 6dp dot moves it down so it sits near the title's first
 * line rather than at the top edge of the row.
 */
@Composable
private fun ValueBullet(title: String, body: String) {
    Row(
        modifier = Modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.size(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(8.dp))
            Box(
                Modifier
                    .size(6.dp)
                    .background(CarVerdictColors.VerdictTeal500, CircleShape)
            )
        }
        // Keeps an 8dp gap between the dot column and the text column.
        Spacer(Modifier.size(8.dp))
        Column {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            Text(
                text = body,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Draws one tappable product card. A featured product gets a 2dp amber border and the rest get a
 * 1dp outlineVariant border. Because clickable comes after border and before padding in the
 * modifier chain, the whole bordered area, including the 16dp inner padding, responds to taps.
 */
@Composable
private fun ProductCard(product: PaywallProduct, onPurchase: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = if (product.featured) 2.dp else 1.dp,
                color = if (product.featured)
                    CarVerdictColors.VerdictAmber
                else
                    MaterialTheme.colorScheme.outlineVariant,
                shape = RoundedCornerShape(RadiusMd),
            )
            .clickable { onPurchase() }
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the label all the width the price does not need. This keeps the
            // price pinned to the right edge, and a long label such as the yearly one wraps
            // instead of pushing the price off the card.
            Text(
                text = product.label,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = product.price,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = product.benefit,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The when has no else branch, so these four cases must cover every PaywallTrigger. If a new
 * trigger is added, a line has to be added here before the code compiles.
 */
private fun triggerCopy(t: PaywallTrigger): String = when (t) {
    PaywallTrigger.SECOND_INSPECTION -> "YOU'VE USED YOUR FREE INSPECTION"
    PaywallTrigger.PDF_EXPORT -> "PDF EXPORTS ARE A PRO FEATURE"
    PaywallTrigger.HISTORY_TAP -> "HISTORY IS PART OF PRO"
    PaywallTrigger.DIRECT -> "UPGRADE TO PRO"
}

/**
 * Catalogue of monetisable SKUs shown on the paywall.
 */
private val CarVerdictProducts = listOf(
    PaywallProduct(
        id = "inspection_credit_1",
        label = "One inspection",
        price = "$9.99",
        benefit = "Add a single inspection to your account. Good for one car, one curb-side check.",
    ),
    PaywallProduct(
        id = "inspection_credit_5",
        label = "5-pack — save 30%",
        price = "$34.99",
        benefit = "Five inspections for the price of three and a half. For when you're shopping seriously.",
    ),
    PaywallProduct(
        id = "carverdict_pro_monthly",
        label = "Pro · monthly",
        price = "$14.99 / month",
        benefit = "Unlimited inspections, full history, PDF export. Cancel anytime.",
    ),
    PaywallProduct(
        id = "carverdict_pro_yearly",
        label = "Pro · yearly · best value",
        price = "$99 / year",
        benefit = "Same as monthly, \$80 saved. Two months free.",
        featured = true,
    ),
)
