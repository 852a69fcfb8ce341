package com.obnerex.community.nativenav

/**
 * A tab's content that can be shown and hidden when tabs switch.
 */
interface VisibilityChanger {
    fun show()
    fun hide()
}
