package com.pelriren.wallet

/**
 * Runs [AppModel.burnNotes] and reports whether the notes are gone.
 */
suspend fun AppModel.burnNotesGone(): Boolean = burnNotes()
