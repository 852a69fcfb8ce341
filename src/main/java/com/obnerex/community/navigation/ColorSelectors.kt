package com.obnerex.community.navigation

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import com.google.android.material.color.MaterialColors

/**
 * Colours for the checked and unchecked states; a missing colour falls back to the theme's primary
 * colour (checked) or secondary text colour (unchecked).
 */
fun buildColorSelector(context: Context, colorChecked: Int?, colorUnchecked: Int?): ColorStateList =
    ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf(
            colorChecked ?: MaterialColors.getColor(context, androidx.appcompat.R.attr.colorPrimary, Color.BLACK),
            // a TypedArray gives a colour state list's default colour (MaterialColors gives its raw data)
            colorUnchecked ?: context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorSecondary))
                .run { getColor(0, Color.GRAY).also { recycle() } }
        )
    )

/**
 * A row background: a light grey while pressed, [uncheckedColor] otherwise.
 */
fun buildBackgroundColorSelector(uncheckedColor: Int): Drawable =
    StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(0x1F000000))
        addState(intArrayOf(), ColorDrawable(uncheckedColor))
    }
