// Stand-in for the sign-in SDK's EventsObservable, written from this app's calls: app-wide events
// that the SDK's parts announce to each other.
package com.salesforce.androidsdk.util

class EventsObservable private constructor() {

    enum class EventType { AppCreateComplete }

    /**
     * The events announced so far, in order.
     */
    val events: MutableList<EventType> = mutableListOf()

    @Synchronized
    fun notifyEvent(type: EventType) {
        events += type
    }

    companion object {
        private val instance = EventsObservable()

        @JvmStatic
        fun get(): EventsObservable = instance
    }
}
