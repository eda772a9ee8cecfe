/*
 * Defines the five action strings for widget intents as companion-object constants, so code can
 * set or compare an intent's action without an instance.
 */
package com.ixvaza.firehousescheduler.widgets

class IntentActions {
    companion object {
        /**
         * All five share one package-style prefix and differ only in their final segment.
         */
        val INTENT_ACTION_PREV_DAY = "com.ixvaza.firehousescheduler.widget.PREV_DAY"
        val INTENT_ACTION_NEXT_DAY = "com.ixvaza.firehousescheduler.widget.NEXT_DAY"
        val INTENT_ACTION_VIEW_EVENT = "com.ixvaza.firehousescheduler.widget.VIEW_EVENT"
        val INTENT_ACTION_REFRESH = "com.ixvaza.firehousescheduler.widget.REFRESH"
        val INTENT_ACTION_VIEW_CALENDAR = "com.ixvaza.firehousescheduler.widget.VIEW_CALENDAR"
    }
}
