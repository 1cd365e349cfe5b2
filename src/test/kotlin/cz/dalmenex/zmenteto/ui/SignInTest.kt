package cz.dalmenex.zmenteto.ui

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import cz.dalmenex.zmenteto.AppTest
import cz.dalmenex.zmenteto.MainActivity
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.StandIns
import cz.dalmenex.zmenteto.common.Prefs
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J19: signing in from My complaints, answered as the browser would. */
@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {

    private fun openMyComplaintsAndLogin(): Pair<Activity, android.content.Intent> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        installBrowser(activity)
        activity.findViewById<View>(R.id.navigation_my_complaints).performClick()
        waitFor { activity.findViewById<View>(R.id.notLogged).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.login).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("net.openid.appauth.AuthorizationManagementActivity", started.component!!.className)
        return activity to started
    }

    @Test
    fun signsInAndReloadsTheUsersSurveys() {
        StandIns.api.addSurvey("jana@example.cz", 84, "Nesvítí lampa v Dejvicích", 50.1, 14.39)
        val (activity, started) = openMyComplaintsAndLogin()
        val request = AuthorizationRequest.jsonDeserialize(started.getStringExtra("authRequest")!!)
        val browserAnswer = AuthorizationResponse.Builder(request)
            .setAuthorizationCode(StandIns.signIn.issueCode("jana@example.cz")).setState(request.state).build()
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, browserAnswer.toIntent())

        val list = { activity.findViewById<RecyclerView>(R.id.recyclerView) }
        waitFor { list()?.adapter?.itemCount == 1 }
        assertEquals("jana@example.cz", GlobalContext.get().get<Prefs>().loggedUserEmail)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.notLogged).visibility)
    }

    @Test
    fun failedSignInShowsSnackbarAndStoresNothing() {
        val (activity, started) = openMyComplaintsAndLogin()
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
            AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.toIntent())
        waitFor { activity.findViewById<View>(com.google.android.material.R.id.snackbar_text) != null }
        val prefs = GlobalContext.get().get<Prefs>()
        assertEquals("", prefs.loggedUserEmail)
        assertFalse(prefs.authState.isAuthorized)
        assertTrue(activity.findViewById<View>(R.id.notLogged).isShown)
    }
}
