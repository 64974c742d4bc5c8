/*
 * Launches the app as the phone's launcher would and checks its first screen: the application
 * class, MainActivity as the launched activity, a resumed process, a description built from two
 * strings in two colours, and both connection buttons visible.
 */
package com.welnelor.qonnect_setting

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.material.button.MaterialButton
import com.welnelor.qonnect_setting.common.App
import com.welnelor.qonnect_setting.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun launcherOpensMainScreenWithTwoColouredDescriptionAndButtons() {
        val activity = Phone.launch().get()
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertTrue(activity is MainActivity)
        assertTrue(ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))

        val first = activity.getString(R.string.first_description)
        val second = activity.getString(R.string.second_description)
        // The cast fails if the text was set without spans.
        val text = activity.findViewById<TextView>(R.id.descriptionTextView).text as Spanned
        assertEquals(first + second, text.toString())
        // single() requires exactly one colour span over that character.
        fun colourAt(index: Int) = text.getSpans(index, index + 1, ForegroundColorSpan::class.java).single().foregroundColor
        assertEquals(ContextCompat.getColor(activity, R.color.secondary_text_color), colourAt(0))
        // Index first.length is the second string's first character: with a 12-character first
        // string, index 12 must be in the primary colour.
        assertEquals(ContextCompat.getColor(activity, R.color.primary), colourAt(first.length))

        for (id in listOf(R.id.wifiButton, R.id.usbButton)) {
            assertEquals(View.VISIBLE, activity.findViewById<MaterialButton>(id).visibility)
        }
    }
}
