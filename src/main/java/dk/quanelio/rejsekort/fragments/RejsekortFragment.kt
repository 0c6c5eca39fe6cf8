/*
 * Base fragment that exposes its host activity cast to BaseRejsekortActivity and reports whether
 * that activity has an active card, giving false while detached.
 */
package dk.quanelio.rejsekort.fragments

import androidx.fragment.app.Fragment

import dk.quanelio.rejsekort.activities.BaseRejsekortActivity

abstract class RejsekortFragment : Fragment() {
    val rejsekortActivity: BaseRejsekortActivity?
        get() {
            return activity as BaseRejsekortActivity?
        }

    protected fun hasActiveCard(): Boolean {
        val activity: BaseRejsekortActivity = rejsekortActivity ?: return false
        return activity.activeCard != null
    }
}
