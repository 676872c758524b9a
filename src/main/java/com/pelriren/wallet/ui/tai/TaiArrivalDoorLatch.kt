package com.pelriren.wallet.ui.tai

/**
 * The arrival door latch: the light door is walked at most once, and a door that throws
 * leaves the latch unspent.
 *
 * This class OWNS the spent flag: callers pass their walk and never touch the bit — one edge,
 * one mutation site.
 */
internal class TaiArrivalDoorLatch {
    private var walked = false

    /**
     * Runs [door] at most once. Returns true when it walked the door. The latch only marks and
     * remembers, and fails OPEN: a THROWING door unmarks, so the next call retries it instead of
     * finding the bit stuck.
     */
    fun walk(door: () -> Unit): Boolean {
        if (walked) return false
        // Marked before the door runs, so a walk called from inside the door returns false instead
        // of running it a second time.
        walked = true
        try {
            door()
        } catch (t: Throwable) {
            walked = false
            throw t
        }
        return true
    }

    /** Whether the door has already been walked. */
    val spent: Boolean get() = walked
}
