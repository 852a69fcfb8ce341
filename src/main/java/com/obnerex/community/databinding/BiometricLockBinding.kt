/*
 * Inflates biometric_lock.xml and looks up the lock screen's description text, status text, button
 * bar and five buttons. It hands them to the private constructor, so callers get every view as a
 * non-null property from [inflate] alone.
 */
package com.obnerex.community.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.obnerex.community.R

/**
 * View binding for biometric_lock.xml, written by hand.
 */
class BiometricLockBinding private constructor(
    val root: View,
    val biometricDescription: TextView,
    val biometricStatus: TextView,
    val biometricButtonBar: LinearLayout,
    val biometricRetryButton: Button,
    val biometricPasscodeButton: Button,
    val biometricSettingsButton: Button,
    val biometricLogoutButton: Button,
    val biometricBrowserButton: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): BiometricLockBinding {
            // The layout is inflated with no parent and not attached, so the caller decides where
            // the root goes.
            val root = inflater.inflate(R.layout.biometric_lock, null, false)
            // Each lookup ends in !!, so a view missing from the layout throws
            // NullPointerException here, at inflate time.
            return BiometricLockBinding(
                root,
                root.findViewById<TextView>(R.id.biometricDescription)!!,
                root.findViewById<TextView>(R.id.biometricStatus)!!,
                root.findViewById<LinearLayout>(R.id.biometricButtonBar)!!,
                root.findViewById<Button>(R.id.biometricRetryButton)!!,
                root.findViewById<Button>(R.id.biometricPasscodeButton)!!,
                root.findViewById<Button>(R.id.biometricSettingsButton)!!,
                root.findViewById<Button>(R.id.biometricLogoutButton)!!,
                root.findViewById<Button>(R.id.biometricBrowserButton)!!
            )
        }
    }
}
