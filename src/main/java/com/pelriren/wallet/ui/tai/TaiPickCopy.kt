package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiMarketModelName
import com.pelriren.money.TaiRoute
import com.pelriren.money.taiFramedRoute

/**
 * User-facing copy for the route picker.
 */
object TaiPickCopy {
    const val PICKER_FOOTNOTE =
        "Your pick goes first; if it fails, the rest of the stack still answers. " +
            "The badge under every answer names whoever actually spoke — picking never changes that."

    const val USUAL_ORDER_TITLE = "Your usual order"
    const val USUAL_ORDER_SUBTITLE = "the stack, top to bottom — the companion's configured fallback"

    /**
     * The footnote for an answer, or null when nothing needs saying.
     *
     * `sentModel` is the model pin sent with the pick, or null when none was
     * sent; `disclosedModel` is the model the answer names.
     */
    fun answeredNote(
        sent: String?,
        answeredRoute: String,
        attempts: List<TaiAttempt>,
        pick: TaiPick?,
        sentModel: String? = null,
        disclosedModel: String? = null,
    ): String? {
        // With no route sent there is no pick to report on, whatever answered.
        sent ?: return null
        // The model pin is only checked when the picked route itself answered; a different route
        // is reported as a failed or stale pick instead.
        if (answeredRoute == sent) {
            // The picked route answered, but a market-derived answer that names
            // a different model (or none) did not honour the model pin.
            if (sentModel != null && TaiRoute.isMarketDerived(answeredRoute) &&
                disclosedModel != sentModel
            ) {
                return pinNotWorn(sentModel, disclosedModel)
            }
            return null
        }
        if (pick != null) {
            // An honoured pick that did not answer was tried and failed. An unhonoured one means
            // the companion lacked the route.
            return if (pick.honored) pickFailed(sent, answeredRoute, sentModel) else stale(sent)
        }
        // No pick data: the route we sent is still not the one that answered.
        if (attempts.any { it.route == sent }) return pickFailed(sent, answeredRoute, sentModel)
        // The sent route was never attempted, so the usual order answered from the start.
        return "Your pick (${taiFramedRoute(sent)}) wasn't used — your usual order answered."
    }

    /** The footnote when nothing answered at all. */
    fun exhaustedNote(sent: String?, pick: TaiPick?): String? {
        sent ?: return null
        // When nothing answered, only an unhonoured pick adds anything. A missing or honoured pick
        // gets no footnote.
        if (pick != null && !pick.honored) return stale(sent)
        return null
    }

    /** The footnote when the picked route was tried and another route answered. */
    fun pickFailed(sent: String, answeredRoute: String, sentModel: String? = null): String =
        if (sentModel != null && TaiHekteRoute.isHekte(sent)) {
            "You asked Hekte for ${TaiMarketModelName.framedDisplayName(sentModel)}; the market " +
                "didn't answer with it, so ${taiFramedRoute(answeredRoute)} answered."
        } else {
            "You asked for ${taiFramedRoute(sent)}; it failed, so " +
                "${taiFramedRoute(answeredRoute)} answered."
        }

    /**
     * The answer named a model other than the one the user selected, or no
     * model at all.
     */
    fun pinNotWorn(sentModel: String, disclosedModel: String?): String {
        val asked = TaiMarketModelName.framedDisplayName(sentModel)
        // A null here selects the "names no model at all" wording.
        val disclosed = disclosedModel?.let(TaiMarketModelName::framedDisplayName)
        return if (disclosed != null) {
            "You asked for $asked, but this answer names $disclosed as its model — " +
                "not the one you picked. Your companion should have refused it; treat " +
                "this answer with care."
        } else {
            "You asked for $asked, but this answer names no model at all — your pick " +
                "was not honoured. Your companion should have refused it; treat this " +
                "answer with care."
        }
    }

    fun stale(sent: String): String =
        "your companion doesn't have ${taiFramedRoute(sent)} right now, " +
            "so it used your usual order"

    /**
     * The note when the picked route is no longer in the companion's list.
     */
    fun droppedPick(sent: String): String =
        "Your earlier pick (${taiFramedRoute(sent)}) is not in your companion's " +
            "list any more — answers use your usual order until you pick again."
}
