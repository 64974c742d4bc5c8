/*
 * Supplies a dialog fragment whose content is the loading layout and whose window background is
 * made transparent, so only the layout's own drawing shows.
 */
package com.welnelor.qonnect_setting.utils

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.welnelor.qonnect_setting.R

/**
 * Loading dialog: a looping Lottie animation on a transparent window.
 */
class LottieDialogAlert : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The ?. chain skips this step when the fragment has no dialog window.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.lottie_dialog_alert, container, false)
    }
}
