/*
 * Gives every subclass one lazily created loading dialog that can be shown without stacking
 * copies.
 */
package com.welnelor.qonnect_setting.common

import androidx.appcompat.app.AppCompatActivity
import com.welnelor.qonnect_setting.utils.LottieDialogAlert

open class BaseActivity : AppCompatActivity() {

    private val loadingDialog by lazy {
        LottieDialogAlert()
    }

    fun showLoadingBar() {
        try {
            // A dialog that was never created reads as null and counts as not showing; exceptions
            // from show or dismiss are ignored.
            if (loadingDialog.dialog?.isShowing != true) {
                loadingDialog.show(supportFragmentManager, null)
            }
        } catch (e: Exception) {
        }
    }

    fun hideLoadingBar() {
        try {
            loadingDialog.dismiss()
        } catch (e: Exception) {
        }
    }
}
