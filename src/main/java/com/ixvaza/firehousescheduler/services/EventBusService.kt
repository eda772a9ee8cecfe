package com.ixvaza.firehousescheduler.services

import com.google.common.eventbus.EventBus

/**
 * EventBusService is a singleton that provides access to the event bus singleton
 */
class EventBusService(val eventBus: EventBus) {

    /**
     * Create a singleton
     */
    private object Holder { internal val INSTANCE = EventBusService(
        EventBus()
    ) }

    companion object {
        /**
         * Get the shared instance of this class
         * @return Instance
         */
        val sharedInstance: EventBusService get() {
            // Holder is initialized on first access, so exactly one EventBus is created, lazily,
            // and shared by every caller.
            return Holder.INSTANCE
        }
    }

}
