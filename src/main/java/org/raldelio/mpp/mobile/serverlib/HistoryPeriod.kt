package org.raldelio.mpp.mobile.serverlib

/**
 * How much travel history a sync fetches. The name is what the site receives as periodSelected and what
 * RejsekortService passes through its task parameters (valueOf(toString())), so toString is not
 * overridden.
 */
enum class HistoryPeriod {
    /** Only the latest travels shown on each card's overview page; no history pages. */
    FastUpdate,
    /** The history pages of the last three months. */
    ThreeMonths,
    /** The whole history; only asked for explicitly ("fetch full log"). */
    All;

    companion object {
        /** Below this age of the last fetch a sync reads only the overview pages. */
        const val FAST_UPDATE_MAX_AGE_SECONDS: Long = 24 * 3600L

        /**
         * FastUpdate when the last fetch is less than a day old, otherwise ThreeMonths. A never-made
         * fetch (a huge age) or a last fetch in the future (a negative age, after a clock change) gives
         * ThreeMonths.
         */
        fun toHistoryPeriod(secondsSinceLastFetch: Long): HistoryPeriod =
            if (secondsSinceLastFetch in 0 until FAST_UPDATE_MAX_AGE_SECONDS) FastUpdate else ThreeMonths
    }
}
