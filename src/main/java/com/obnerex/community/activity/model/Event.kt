package com.obnerex.community.activity.model

/**
 * Wraps a value that must be handled once, such as a click, even when the LiveData holding it is
 * observed again.
 */
class Event<out T>(private val content: T) {
    private var hasBeenHandled = false

    /**
     * Returns the content the first time and null afterwards.
     */
    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
}
