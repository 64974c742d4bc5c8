/*
 * Shows a one-button message dialog that only its button can close. The title, message and button
 * label come from the arguments to show, and tapping the button runs closeAction before
 * dismissing.
 */
package com.welnelor.qonnect_setting.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.welnelor.qonnect_setting.R

class CommonAlert(context: Context) {

    private val dialog = Dialog(context)
    private lateinit var titleTextView: TextView
    private lateinit var descriptionTextView: TextView
    private lateinit var confirmButton: Button
    /**
     * Must be set before the button is tapped; if it is unset, the tap throws before dismiss is
     * reached and the dialog stays open.
     */
    lateinit var closeAction: () -> Unit

    fun show(title: String, message: String, actionText: String) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.custom_alert_layout)
        dialog.setCancelable(false)

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        titleTextView = dialog.findViewById(R.id.titleTextView)
        titleTextView.text = title

        descriptionTextView = dialog.findViewById(R.id.descriptionTextView)
        descriptionTextView.text = message

        confirmButton = dialog.findViewById(R.id.confirmButton)
        confirmButton.text = actionText
        confirmButton.setOnClickListener {
            closeAction()
            dialog.dismiss()
        }
        // Any exception from show is swallowed, such as a bad window token after the activity has
        // finished, so the alert is silently skipped.
        try {
            dialog.show()
        } catch (_: Exception){}

    }
}
