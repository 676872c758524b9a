/*
 * A click handler that calls onSelect with the one row it holds.
 */
package com.pelriren.wallet.ui.contacts

internal class ContactListRowClick(
    private val onSelect: Function1<ContactRow, Unit>,
    private val row: ContactRow,
) : Function0<Unit> {
    override fun invoke() {
        onSelect(row)
    }
}
