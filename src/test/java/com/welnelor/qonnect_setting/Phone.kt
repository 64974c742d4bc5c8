package com.welnelor.qonnect_setting

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.welnelor.qonnect_setting.utils.LottieDialogAlert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Plays the phone's part in starting the app, as Android does at process start and launch. */
object Phone {
    @Suppress("UNCHECKED_CAST")
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        info.providers?.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activity, intent).setup().get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The next activity the app asked Android to start, if any. */
    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    fun loadingShown(activity: Activity) = (activity as FragmentActivity).supportFragmentManager.fragments
        .any { it is LottieDialogAlert && it.dialog?.isShowing == true }

    /** Checks that the latest popup shows the given title, then taps its button. */
    fun confirmPopup(title: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(dialog.context.getString(title), dialog.findViewById<TextView>(R.id.titleTextView).text)
        dialog.findViewById<Button>(R.id.confirmButton).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }
}
