/*
 * Holds the fixed English lines for the dig-deeper action: its button label, the line shown while
 * a hire runs, and one line per way a hire can end or fail to start. Each ending line tells the
 * user whether money moved. Some say nothing was spent, others say no more can move and point to
 * the companion's ledger.
 */
package com.pelriren.wallet.ui.tai

/** The dig-deeper copy, one line per way a hire can end. */
object TaiDigDeeperStrings {
    const val ACTION = "Dig deeper"
    /**
     * The one line here that describes a hire still running rather than how it ended.
     */
    const val PENDING =
        "tai is hiring for your question — the deeper answer lands here when it's done."
    /**
     * Like ENVELOPE_GONE and REFUSED_AT_DOOR, this case stops before anything is asked, so it can
     * promise nothing was spent.
     */
    const val UNREACHABLE =
        "couldn't reach your companion to start the hire — nothing was spent. Try again in a moment."
    const val FAILED =
        "I tried to dig deeper but couldn't — the market didn't take it and none of your " +
            "answer routes could either. Nothing more will be spent on it."
    /**
     * From here to DISOWNED the hire may already have moved money, so these lines only promise
     * that nothing more moves and name the ledger.
     */
    const val TIMED_OUT =
        "the deeper answer didn't arrive in time — no more money can move on it; your " +
            "companion's ledger has the trail."
    const val LOST =
        "I lost track of that hire — no more money can move on it, and your companion's " +
            "ledger has the trail. Ask again if you like."
    /**
     * Unlike the other endings, this one also tells the user how to recover, which is to pair
     * again from the Companion door.
     */
    const val REFUSED =
        "the hire can't be followed from this phone any more — your Mac didn't accept it. " +
            "Pair again from the Companion door. No more money can move on it here, and " +
            "that Mac's ledger has the trail."
    const val PENDING_UNREADABLE =
        "a hire was still out and this phone's record of it couldn't be read, so it can't " +
            "be followed from here — no more money can move on it from this phone, and your " +
            "companion's ledger has the trail."
    /**
     * Used where hiring has been switched off but the answer was already paid for.
     */
    const val PAID_BEFORE_OFF =
        "this answer was already paid for before hiring was switched off."
    const val DISOWNED =
        "a hire was still out on a companion this phone no longer holds — it won't be " +
            "followed here, and nothing more can move on it from this phone. That Mac's " +
            "ledger has the trail."
    /**
     * No hire was made, so the line points back to the answer already shown.
     */
    const val DECLINED =
        "no hire — the answer above stands as it is."
    const val ENVELOPE_GONE =
        "your spending envelope has nothing left to hire with — nothing was asked and " +
            "nothing was spent."
    const val REFUSED_AT_DOOR =
        "your companion refused the hire request — nothing was spent. If this keeps " +
            "happening, the app and the companion may need updating to match."
    // Failures while submitting the hire; each says what was and wasn't spent.
    const val SUBMIT_TIMED_OUT =
        "your companion didn't answer the hire in time — I can't tell whether it started. Nothing more will be asked from this phone; your companion's ledger has the trail."
    /**
     * Here and in SUBMIT_PHONE_REFUSED the ask never went out, so the line can say nothing was
     * spent. Compare SUBMIT_BAD_REPLY, which cannot say whether the hire started.
     */
    const val SUBMIT_BOND_REFUSED =
        "your Mac didn't accept this phone, so nothing was asked and nothing was spent — forget the companion here and pair again from the Companion door."
    const val SUBMIT_BAD_REPLY =
        "something answered at your companion's address, but not in a shape I could trust — I can't tell whether the hire started. Nothing more will be asked from this phone; your companion's ledger has the trail."
    /**
     * Points to the screen lock or fingerprint as a possible cause and to pairing again as the way
     * out.
     */
    const val SUBMIT_PHONE_REFUSED =
        "this phone's secure store refused to seal the ask, so nothing left the device and nothing was spent. If your screen lock or fingerprint changed recently, pair with your Mac again."
}
