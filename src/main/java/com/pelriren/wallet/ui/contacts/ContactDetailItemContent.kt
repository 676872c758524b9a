/*
 * Draws one payment in a contact's payment list. ContactDetailItemContent turns a lazy-list index
 * into its payment and passes it to PaymentRow. PaymentRow formats the payment with
 * activityRowDisplay, using the state's btcUnit and nowEpochSeconds. It then lays out the title
 * and subtitle on the left and an optional amount, colored by its tone, on the right. Tapping the
 * row calls onOpenPayment with that payment through a remembered ContactDetailPaymentClick.
 */
package com.pelriren.wallet.ui.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.ui.home.AmountTone
import com.pelriren.wallet.ui.home.activityRowDisplay

/**
 * The index passed to invoke must lie within items, or items[index] throws
 * IndexOutOfBoundsException.
 */
class ContactDetailItemContent(
    private val items: List<Payment>,
    private val state: ContactsUiState,
    private val onOpenPayment: (Payment) -> Unit,
) {
    // Row for one payment in the contact's payment list.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) = PaymentRow(items[index], state, onOpenPayment)
}

/** One payment of a contact: its activity row, tapping it opens the payment. */
@Composable
internal fun PaymentRow(p: Payment, state: ContactsUiState, onOpenPayment: (Payment) -> Unit) {
    val display = activityRowDisplay(p, state.btcUnit, state.nowEpochSeconds)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = remember(onOpenPayment, p) {
                    // Keyed on both the callback and the payment, so the same click object is kept
                    // across recompositions. A new one is built only when either of them changes.
                    ContactDetailPaymentClick(onOpenPayment, p)
                }
            )
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives this column all the width left after the spacer and amount, which pushes
        // the amount to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                display.title,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                display.subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Spacer(Modifier.width(8.dp))
        val amt = display.amount
        // A row with a null amount shows only the text column and the spacer.
        if (amt != null) {
            Text(
                amt,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = when (display.amountTone) {
                    AmountTone.Arrived -> ArrivedGreen
                    AmountTone.Muted -> MaterialTheme.colorScheme.onSurfaceVariant
                    AmountTone.Neutral -> MaterialTheme.colorScheme.onSurface
                }
            )
        }
    }
}
