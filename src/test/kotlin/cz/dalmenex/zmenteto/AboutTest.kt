/*
 * Drives the about tab of MainActivity under Robolectric, checking the version it shows and what a
 * tap on the mail link starts.
 */
package cz.dalmenex.zmenteto

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The about screen shows the version and opens a mail app only when there is one. */
@RunWith(RobolectricTestRunner::class)
class AboutTest : AppTest() {

    @Test
    fun showsVersionAndMailsOnlyWithMailApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.navigation_about).performClick()
        idle()
        assertEquals("3.4.18", activity.findViewById<TextView>(R.id.version).text.toString())

        activity.findViewById<TextView>(R.id.infoMail).performClick()
        // With no app handling mailto, the tap starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)

        val mailApp = ComponentName("org.example.mail", "org.example.mail.Compose")
        // Registers a compose activity whose filter takes ACTION_SENDTO with the DEFAULT category
        // and the mailto scheme, so the next tap can resolve to it.
        shadowOf(activity.packageManager).run {
            addActivityIfNotPresent(mailApp)
            addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SENDTO).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("mailto")
            })
        }
        activity.findViewById<TextView>(R.id.infoMail).performClick()
        // The started intent must be SENDTO, with the mailto address as its data.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, started.action)
        assertEquals("mailto:info@mail.example", started.dataString)
    }
}
