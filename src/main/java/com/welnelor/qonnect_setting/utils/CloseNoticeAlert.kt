/*
 * Shows a title-less confirm-to-close dialog that only its two buttons can close. Confirm
 * dismisses it and then runs closeAction, while cancel only dismisses it.
 */
package com.welnelor.qonnect_setting.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.Button
import com.welnelor.qonnect_setting.R

class CloseNoticeAlert(context: Context) {
    private val dialog  =  Dialog(context)
    private lateinit var  confirmButton : Button
    private lateinit var cancelButton : Button
    /**
     * Must be assigned before confirm is tapped, or reading this lateinit property throws.
     */
    lateinit var closeAction : () -> Unit

    fun show() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE )
        dialog.setContentView(R.layout.close_notice_alert_layout)
        dialog.setCancelable(false)

        // A transparent window background leaves only the layout's own drawing visible, without
        // the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        confirmButton = dialog.findViewById(R.id.confirmButton)
        cancelButton = dialog.findViewById(R.id.cancelButton)

        confirmButton.setOnClickListener {
            dialog.dismiss()
            closeAction()
        }
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
}
