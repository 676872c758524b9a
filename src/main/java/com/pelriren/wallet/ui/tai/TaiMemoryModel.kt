package com.pelriren.wallet.ui.tai

import kotlinx.serialization.json.Json

/**
 * Pretty-printed so an exported memory file can be read by a person.
 */
internal val exportJson = Json {
    prettyPrint = true
}

/**
 * This message, FACT_TOO_LONG and TOO_MANY_FACTS all promise that nothing was changed.
 */
const val BLANK_FACT = "a fact needs some words in it. Nothing was changed."

/// The suggested file name for a memory export: a constant.
const val EXPORT_FILE_NAME = "tai-memory.json"

const val FACT_TOO_LONG =
    "that's longer than tai keeps one fact. Shorten it and try again — nothing was changed."

/// Shown when the erase left memory behind that can still be read.
const val TAI_MEMORY_ERASE_RESIDUE_HERE =
    "this phone wouldn't let go of what tai remembered — the erase stopped there, and it is" +
        " still readable. Try again."

const val TOO_MANY_FACTS =
    "tai is holding as many facts as it can on this phone. Delete one above to make room — nothing was changed."
