/*
 * Checks signing in from the My complaints tab of a newly built MainActivity.
 * openMyComplaintsAndLogin opens the tab, waits for the signed-out panel, presses login and checks
 * that the authorization activity was started. answerSignIn then answers with an email, or with
 * null for a failure. One test seeds a survey for the user first and expects it to be listed, with
 * the email stored in Prefs. The other expects a snackbar, an unauthorized authState and the
 * signed-out panel still shown.
 */
package cz.dalmenex.zmenteto.ui

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cz.dalmenex.zmenteto.AppTest
import cz.dalmenex.zmenteto.MainActivity
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.StandIns
import cz.dalmenex.zmenteto.common.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signing in from My complaints, answered as the browser would. */
@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {

    private fun openMyComplaintsAndLogin(): Activity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        installBrowser(activity)
        activity.findViewById<View>(R.id.navigation_my_complaints).performClick()
        waitFor { activity.findViewById<View>(R.id.notLogged).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.login).performClick()
        // peek reads the started intent without taking it off the queue.
        val started = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals("net.openid.appauth.AuthorizationManagementActivity", started.component!!.className)
        return activity
    }

    @Test
    fun signsInAndReloadsTheUsersSurveys() {
        // Seeded before the activity is built, so the list holds exactly this survey after
        // sign-in.
        StandIns.api.addSurvey("jana@example.cz", 84, "Nesvítí lampa v Dejvicích", 50.1, 14.39)
        val activity = openMyComplaintsAndLogin()
        answerSignIn(activity, "jana@example.cz")

        val list = { activity.findViewById<RecyclerView>(R.id.recyclerView) }
        // The list is looked up again on each check, because it may not exist until sign-in
        // completes.
        waitFor { list()?.adapter?.itemCount == 1 }
        assertEquals("jana@example.cz", GlobalContext.get().get<Prefs>().loggedUserEmail)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.notLogged).visibility)
    }

    @Test
    fun failedSignInShowsSnackbarAndStoresNothing() {
        val activity = openMyComplaintsAndLogin()
        answerSignIn(activity, null)
        waitFor { activity.findViewById<View>(com.google.android.material.R.id.snackbar_text) != null }
        val prefs = GlobalContext.get().get<Prefs>()
        assertEquals("", prefs.loggedUserEmail)
        assertFalse(prefs.authState.isAuthorized)
        assertTrue(activity.findViewById<View>(R.id.notLogged).isShown)
    }
}
